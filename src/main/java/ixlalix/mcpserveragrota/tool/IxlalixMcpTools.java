/*
 * Answers a natural-language question about the Power BI data in three steps: the query service
 * turns the prompt into DAX, the client runs that DAX on the back end, and the query service
 * summarizes the returned rows. Replies that are empty, that carry the DIRECT_RESPONSE: prefix, or
 * that don't look like DAX go straight back to the user and no query is sent. Each failure path
 * returns a fixed Spanish message instead of throwing. The overloads without a user name, position
 * or history pass empty strings for them.
 */
package ixlalix.mcpserveragrota.tool;

import ixlalix.mcpserveragrota.model.dto.PowerBIQueryResponse;
import ixlalix.mcpserveragrota.service.BackIxlalixClient;
import ixlalix.mcpserveragrota.service.QueryService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class IxlalixMcpTools {

    private final QueryService queryService;
    private final BackIxlalixClient backIxlalixClient;

    /**
     * Only this one-argument overload is annotated as a tool, so tool callers never supply a user
     * name or chat history.
     */
    @Tool(description = "Transforma una solicitud en lenguaje natural a DAX y consulta el Power BI de Ixlalix.")
    public String consultarIxlalix(String prompt) {
        return consultarIxlalix(prompt, "", "", "");
    }

    public String consultarIxlalix(String prompt, String userName, String userPosition) {
        return consultarIxlalix(prompt, userName, userPosition, "");
    }

    public String consultarIxlalix(String prompt, String userName, String userPosition, String chatHistory) {
        log.info("Recibida solicitud MCP | Usuario: {} ({}) | History length: {}", 
                userName, userPosition, chatHistory != null ? chatHistory.length() : 0);
        
        // 1. Transform NL to DAX (with context awareness)
        String dax = queryService.transformToSql(prompt, userName, userPosition, chatHistory);
        log.info("DAX generado para la solicitud: \n{}", dax);

        // A blank generation ends the request here, before the back end is contacted.
        if (dax == null || dax.trim().isEmpty()) {
            return "Lo siento, no pude procesar tu solicitud. Prueba preguntarme de otra forma, como '¿Cuál es la cartera vencida?' 📊";
        }

        // Handle Direct Response from the AI
        if (dax.trim().startsWith("DIRECT_RESPONSE:")) {
            // The prefix and the whitespace around it are cut, so "DIRECT_RESPONSE:  Hola "
            // becomes "Hola".
            return dax.trim().substring("DIRECT_RESPONSE:".length()).trim();
        }

        // Handle Plain Text response (AI doesn't always follow prefix rule)
        if (!isLikelyDax(dax)) {
            // The text is returned as-is, untrimmed, unlike the prefixed case.
            log.warn("AI returned plain text without prefix: '{}'. Treating as direct response.", dax);
            return dax;
        }

        // 2. Send DAX to BackIxlalix
        try {
            PowerBIQueryResponse response = backIxlalixClient.sendQuery(dax);
            log.info("Respuesta recibida de BackIxlalix: {}", response);

            if (response == null) {
                log.error("Respuesta de BackIxlalix es null");
                return "Tuve un pequeño problema técnico al conectar con los datos. 🔄 ¿Podrías intentar de nuevo en un momento?";
            }

            // Any status other than "success", null included, falls through to the apology reply
            // below.
            if ("success".equals(response.getStatus())) {
                // An empty result list is answered here, so the summarizer only ever receives at
                // least one row.
                if (response.getResults() == null || response.getResults().isEmpty()) {
                    return "Consulta ejecutada con éxito, pero no se encontraron resultados para esta búsqueda en Power BI. 🧐";
                }

                // 3. Summarize
                return queryService.summarizeResponse(prompt, response.getResults(), userName, userPosition, chatHistory);
            }
            
            log.error("Error en respuesta de BackIxlalix: {}", response.getError());
            // A null or empty name yields just "Lo siento", with no trailing name.
            String greeting = (userName != null && !userName.isEmpty()) ? "Lo siento " + userName : "Lo siento";
            return greeting + ", no logré encontrar el dato exacto en el reporte. 📈 Prueba preguntando por 'Ventas del mes' o 'Cartera vencida' para guiarme mejor.";
        } catch (Exception e) {
            // Failures from both the query send and the summarizer are caught here, because the
            // summarizer call also sits inside this try.
            log.error("Error al consultar BackIxlalix: {}", e.getMessage());
            return "En este momento no puedo acceder a los reportes. 🛠️ Pero estoy aquí para ayudarte con dudas generales sobre cómo usar este asistente.";
        }
    }

    /**
     * The chat-phrase check runs first and wins over the keyword check: any text containing "HOLA"
     * in any case returns false, even if it also contains EVALUATE. Matching is by substring on
     * the upper-cased text.
     */
    private boolean isLikelyDax(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        String upper = text.toUpperCase();
        
        // Safety filter for common chat phrases
        if (upper.contains(" SOY LHIA") || upper.contains("HOLA") || 
            upper.contains("IXLALIX ES") || upper.contains("PUEDO AYUDAR") ||
            upper.contains("LAMENTO") || upper.contains("CREADA POR")) {
            return false;
        }

        // DAX keywords check
        boolean hasDaxKeywords = upper.contains("EVALUATE") || upper.contains("SUMMARIZE") || 
                                 upper.contains("FILTER(") || upper.contains("CALCULATE(") || 
                                 upper.contains("SELECTCOLUMNS(") || upper.contains("VAR ") || 
                                 upper.contains("RETURN");
        
        // If it looks like a long sentence without DAX keywords, it's likely plain text
        if (!hasDaxKeywords && text.contains(" ") && text.length() > 20) {
            return false;
        }

        // Text without a keyword is false here too, whatever its length or spacing.
        return hasDaxKeywords;
    }
}
