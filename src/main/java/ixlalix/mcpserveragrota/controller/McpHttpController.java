/*
 * Serves POST /mcp, which takes a JSON object with a "prompt" field and returns the one-argument
 * IxlalixMcpTools.consultarIxlalix result as {"result": ...}. A missing or blank prompt gets 400,
 * and any exception during the call becomes a 500 whose error text includes the exception message.
 */
package ixlalix.mcpserveragrota.controller;

import ixlalix.mcpserveragrota.tool.IxlalixMcpTools;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequiredArgsConstructor
public class McpHttpController {

    private final IxlalixMcpTools ixlalixMcpTools;

    @PostMapping("/mcp")
    public ResponseEntity<Map<String, String>> consultarIxlalix(@RequestBody Map<String, String> request) {
        log.info("📥 Solicitud HTTP MCP recibida");
        String prompt = request.get("prompt");
        
        // A whitespace-only prompt counts as empty, but a valid prompt is passed on untrimmed.
        if (prompt == null || prompt.trim().isEmpty()) {
            log.error("❌ Prompt vacío o nulo");
            return ResponseEntity.badRequest().body(Map.of("error", "El campo 'prompt' es requerido"));
        }

        try {
            String result = ixlalixMcpTools.consultarIxlalix(prompt);
            log.info("✅ Respuesta generada exitosamente");
            // Map.of throws if result is null; the catch below turns that exception into a 500.
            return ResponseEntity.ok(Map.of("result", result));
        } catch (Exception e) {
            log.error("❌ Error procesando solicitud", e);
            return ResponseEntity.internalServerError().body(Map.of("error", "Error procesando la solicitud: " + e.getMessage()));
        }
    }
}
