/*
 * Turns a user's question into a DAX query and turns the returned rows into a written answer, both
 * through one shared ChatClient. Each task loads its system prompt from PromptLoaderService and,
 * when a user name or chat history is given, puts that context in front of it. The short overloads
 * pass empty strings for name, position and history, which the long overloads treat as absent. The
 * transform and summary methods carry circuit breaker annotations whose fallbacks return an empty
 * query or an apology instead of throwing.
 */
package ixlalix.mcpserveragrota.service;

import io.github.resilience4j.circuitbreaker.annotation.CircuitBreaker;
import io.github.resilience4j.timelimiter.annotation.TimeLimiter;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class QueryService {

    private final ChatClient chatClient;
    private final PromptLoaderService promptLoader;

    public QueryService(ChatClient.Builder chatClientBuilder, PromptLoaderService promptLoader) {
        // The builder is used once, and every call in this class shares the resulting client.
        this.chatClient = chatClientBuilder.build();
        this.promptLoader = promptLoader;
    }

    @CircuitBreaker(name = "default", fallbackMethod = "fallbackTransformToSql")
    @TimeLimiter(name = "default", fallbackMethod = "fallbackTransformToSql")
    public String transformToSql(String text) {
        return transformToSql(text, "", "", "");
    }

    @CircuitBreaker(name = "default", fallbackMethod = "fallbackTransformToSql")
    public String transformToSql(String text, String userName, String userPosition, String chatHistory) {
        // Cargar el prompt desde archivo externo
        String systemPrompt = promptLoader.getDaxTransformationPrompt();

        // Agregar información del usuario solo si está disponible
        StringBuilder userContext = new StringBuilder();
        // The position appears in parentheses only when a non-empty name is present, so a position
        // given without a name is dropped.
        if (userName != null && !userName.isEmpty()) {
            userContext.append("Usuario actual: ").append(userName)
                    .append(userPosition != null && !userPosition.isEmpty() ? " (" + userPosition + ")" : "")
                    .append("\n");
        }
        // History made only of spaces is skipped because it is trimmed before the emptiness check.
        if (chatHistory != null && !chatHistory.trim().isEmpty()) {
            userContext.append("\n=== HISTORIAL DE CONVERSACIÓN RECIENTE ===\n")
                    .append(
                            "Este es el contexto de los últimos mensajes. Úsalo para entender referencias como 'de qué mes es eso', 'a qué vendedor se refiere', etc:\n")
                    .append(chatHistory)
                    .append("\n==========================================\n\n");
        }
        // The user context goes before the loaded prompt rather than after it.
        if (userContext.length() > 0) {
            systemPrompt = userContext.toString() + systemPrompt;
        }

        log.debug("Using DAX transformation prompt ({} chars)", systemPrompt.length());

        // Usar el prompt del sistema para la transformación SQL->DAX
        String dax = chatClient.prompt()
                .system(systemPrompt)
                .user(text)
                .call()
                .content();

        // A null reply becomes an empty string, the same value the fallback returns.
        if (dax != null) {
            dax = dax.trim();
            // Markdown fences are stripped: "```dax\nEVALUATE T\n```" loses the opening fence with
            // its optional dax tag and the closing fence, leaving "EVALUATE T". A reply fenced
            // with another language tag keeps that tag as text.
            if (dax.startsWith("```")) {
                // elimina el identificador de modo si existe, ej: ```dax \n EVALUATE...
                dax = dax.replaceFirst("^```(?:dax)?\\s*", "");
                // elimina los backticks del final
                dax = dax.replaceFirst("\\s*```$", "");
            }
            return dax.trim();
        }
        return "";
    }

    public String fallbackTransformToSql(String text, String userName, String userPosition, String chatHistory,
            Throwable t) {
        log.error("Circuit Breaker fallback for transformToSql: {}", t.getMessage());
        // Returning an empty string gives callers no query text instead of an exception.
        return "";
    }

    // Sobrecarga sin historial para mantener firma original con Resilience4j
    public String fallbackTransformToSql(String text, Throwable t) {
        // Handles failures of the one-argument overload and forwards them with empty user fields.
        return fallbackTransformToSql(text, "", "", "", t);
    }

    @CircuitBreaker(name = "default", fallbackMethod = "fallbackSummarizeResponse")
    @TimeLimiter(name = "default", fallbackMethod = "fallbackSummarizeResponse")
    public String summarizeResponse(String originalPrompt, List<Map<String, Object>> data) {
        return summarizeResponse(originalPrompt, data, "", "", "");
    }

    @CircuitBreaker(name = "default", fallbackMethod = "fallbackSummarizeResponse")
    public String summarizeResponse(String originalPrompt, List<Map<String, Object>> data, String userName,
            String userPosition, String chatHistory) {
        // Null or empty rows get a fixed message, and the model is not called.
        if (data == null || data.isEmpty()) {
            return "No se encontraron datos para responder a la consulta.";
        }

        // Solo se envían al LLM las primeras 15 filas
        int limit = 15;
        // With 40 rows, only rows 0 to 14 are sent. subList is a view of the caller's list, and
        // toString renders each row as a map such as {column=value}.
        List<Map<String, Object>> limitedData = data.size() > limit ? data.subList(0, limit) : data;
        String dataString = limitedData.toString();

        // Cargar el prompt desde archivo externo
        String systemPrompt = promptLoader.getResponseSummaryPrompt();

        // Agregar información del usuario solo si está disponible
        StringBuilder userContext = new StringBuilder();
        if (userName != null && !userName.isEmpty()) {
            userContext.append("Te diriges a: ").append(userName)
                    .append(userPosition != null && !userPosition.isEmpty() ? " (" + userPosition + ")" : "")
                    .append("\n");
        }
        if (chatHistory != null && !chatHistory.trim().isEmpty()) {
            userContext.append(
                    "\nHistorial (para dar contexto a la respuesta, no lo resumas todo, solo responde a la pregunta actual en base a los datos):\n")
                    .append(chatHistory)
                    .append("\n\n");
        }
        if (userContext.length() > 0) {
            systemPrompt = userContext.toString() + systemPrompt;
        }

        // The question and the row string are passed as the template parameters {prompt} and
        // {data} rather than concatenated into the user text.
        log.debug("Using response summary prompt ({} chars)", systemPrompt.length());

        // Usar LLM para dar una respuesta explicativa basada en los datos devueltos
        return chatClient.prompt()
                .system(systemPrompt)
                .user(u -> u.text("Consulta del usuario: {prompt}\n\nDatos de Power BI: {data}")
                        .param("prompt", originalPrompt)
                        .param("data", dataString))
                .call()
                .content();
    }

    /**
     * The five-argument overload's fallback, also reached through the delegating method below. The
     * message never includes any data.
     */
    public String fallbackSummarizeResponse(String originalPrompt, List<Map<String, Object>> data, String userName,
            String userPosition, String chatHistory, Throwable t) {
        log.error("Circuit Breaker fallback for summarizeResponse: {}", t.getMessage());
        // With a non-empty name, the text reads "Lo siento" followed by the name and a comma.
        // Without one, it reads "Lo siento no puedo…".
        return "Lo siento " + (userName != null && !userName.isEmpty() ? userName + "," : "")
                + " no puedo procesar tu solicitud en este momento.";
    }

    // Sobrecarga sin userName/userPosition/history
    public String fallbackSummarizeResponse(String originalPrompt, List<Map<String, Object>> data, Throwable t) {
        // Serves the two-argument overload, which has no user name, so its apology never carries
        // one.
        return fallbackSummarizeResponse(originalPrompt, data, "", "", "", t);
    }
}
