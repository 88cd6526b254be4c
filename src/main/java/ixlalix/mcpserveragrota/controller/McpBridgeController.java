/*
 * Handles POST /api/bridge/message from a chat bridge. It checks the "from" sender against a
 * comma-separated whitelist, then takes the message text from one of several payload shapes. The
 * text and any user context go to the three-argument IxlalixMcpTools.consultarIxlalix. Every
 * success or denial reply is built by createTextResponse as {status:"success",
 * replies:[{type:"text", text:{body}}]}, so the caller always receives the same shape.
 */
package ixlalix.mcpserveragrota.controller;

import ixlalix.mcpserveragrota.tool.IxlalixMcpTools;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/bridge")
@RequiredArgsConstructor
public class McpBridgeController {

    private final IxlalixMcpTools ixlalixMcpTools;

    /**
     * Defaults to an empty string when the property is unset, and an empty whitelist denies every
     * sender.
     */
    @Value("${auth.whatsapp.whitelist:}")
    private String whitelist;

    @PostMapping("/message")
    public ResponseEntity<Map<String, Object>> handleWhatsAppMessage(@RequestBody Map<String, Object> payload) {
        log.info("🌉 Bridge Controller recibió mensaje");

        String from = extractFromNumber(payload);
        if (!isWhitelisted(from)) {
            log.warn("🚫 Acceso denegado para el número: {}", from);
            // A denied sender still gets HTTP 200 with a text reply, so the bridge sees a normal
            // message, not an error status.
            return ResponseEntity.ok(createTextResponse("Acceso denegado"));
        }

        String userMessage = extractMessageBody(payload);
        if (userMessage == null) {
            // Fallback for raw text inputs to pick up 'prompt' or 'message'
            log.warn("Payload no compatible o mensaje vacío. Puenteando a 'prompt' si existe.");
            // Used only when text.body gave nothing. "prompt" wins over "message" when both are
            // present, and a non-String value throws ClassCastException.
            if (payload.containsKey("prompt")) {
                userMessage = (String) payload.get("prompt");
            } else if (payload.containsKey("message")) {
                userMessage = (String) payload.get("message");
            }
        }

        if (userMessage == null) {
            log.error("No se pudo extraer el mensaje del payload");
            return ResponseEntity.badRequest().body(Map.of("error", "Invalid payload format. Expected { 'text': { 'body': '...' } } or { 'prompt': '...' } or { 'message': '...' }"));
        }

        // Empty strings, not null, are passed on when the payload has no "context" map.
        String userName = "";
        String userPosition = "";
        
        if (payload.containsKey("context") && payload.get("context") instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> context = (Map<String, Object>) payload.get("context");
            userName = (String) context.getOrDefault("userName", "");
            userPosition = (String) context.getOrDefault("userPosition", "");
        }

        String responseText = ixlalixMcpTools.consultarIxlalix(userMessage, userName, userPosition);

        return ResponseEntity.ok(createTextResponse(responseText));
    }

    /**
     * Entries and sender are both trimmed, so a whitelist of "123, 456" matches a sender of "
     * 456". A null sender never matches.
     */
    private boolean isWhitelisted(String from) {
        if (whitelist == null || whitelist.trim().isEmpty()) return false;
        List<String> whitelistedNumbers = Arrays.stream(whitelist.split(",")).map(String::trim).toList();
        return from != null && whitelistedNumbers.contains(from.trim());
    }

    private String extractFromNumber(Map<String, Object> payload) {
        if (payload.containsKey("from")) {
            // String.valueOf turns a numeric JSON value into text, so 34600 and "34600" compare
            // the same in the whitelist check.
            return String.valueOf(payload.get("from"));
        }
        return null;
    }

    private Map<String, Object> createTextResponse(String text) {
        // Map.of rejects null values, so a null reply text throws NullPointerException here.
        Map<String, Object> textBody = Map.of("body", text);
        Map<String, Object> reply = Map.of("type", "text", "text", textBody);
        return Map.of("status", "success", "replies", List.of(reply));
    }

    private String extractMessageBody(Map<String, Object> payload) {
        try {
            // Buscar en {"text": {"body": "..."}}
            if (payload.containsKey("text") && payload.get("text") instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> textNode = (Map<String, Object>) payload.get("text");
                // A non-String body throws ClassCastException. The catch logs it and returns null,
                // so the prompt/message fallback is tried.
                return (String) textNode.get("body");
            }
            return null;
        } catch (Exception e) {
            log.error("Error parsing payload", e);
            return null;
        }
    }
}
