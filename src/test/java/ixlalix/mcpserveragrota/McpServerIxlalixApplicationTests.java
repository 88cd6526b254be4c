/*
 * Runs the whole application on a random port against an in-process JDK HTTP server that plays
 * both the token endpoint and the query backend, with the chat model replaced by a Mockito bean.
 * The backend starts when the class loads, so its port exists before @DynamicPropertySource points
 * auth.login.url and back-ixlalix.url at it, and it is stopped after all tests. Each test drives
 * one entry point (the diagnostic runner, the MCP SSE transport, POST /mcp, the WhatsApp bridge,
 * the OpenAPI docs) and checks the answer text or the captured console output.
 */
package ixlalix.mcpserveragrota;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import ixlalix.mcpserveragrota.config.ToolDiagnosticRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/** The service end to end, with the chat model mocked and Keycloak and BackIxlalix served by a small HTTP server. */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"auth.whatsapp.whitelist=5215550001", "server.shutdown=immediate"})
class McpServerIxlalixApplicationTests {

    // Initialized during class loading, before the Spring context exists, because backendUrls
    // reads this server's bound port while the context is being prepared.
    static final HttpServer backend = startBackend();

    @MockitoBean
    ChatModel chatModel;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ToolDiagnosticRunner toolDiagnosticRunner;

    @LocalServerPort
    int port;

    static HttpServer startBackend() {
        try {
            // Port 0 lets the operating system pick a free port, and a backlog of 0 means the
            // system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Every request gets the same token, "tok", valid for 300 seconds, whatever
            // credentials were sent.
            server.createContext("/token", exchange -> reply(exchange, "{\"access_token\":\"tok\",\"expires_in\":300}"));
            // The one-row result comes back only when the bearer header carries the token issued
            // above. Otherwise an error status is returned, still with HTTP 200, so a passing test
            // here proves the client attached the token.
            server.createContext("/query", exchange -> reply(exchange,
                    "Bearer tok".equals(exchange.getRequestHeaders().getFirst("Authorization"))
                            ? "{\"status\":\"success\",\"results\":[{\"Mes\":\"Octubre\",\"Monto\":12500}]}"
                            : "{\"status\":\"error\",\"error\":\"token\"}"));
            server.start();
            return server;
        } catch (IOException e) {
            // The checked exception is wrapped because a static field initializer cannot throw
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The declared length is the UTF-8 byte count rather than the string length, so accented
        // characters in a body stay correctly framed.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @AfterAll
    static void stopBackend() {
        // Stops at once with no grace delay; the server.shutdown=immediate property gives the
        // application the same behaviour.
        backend.stop(0);
    }

    @DynamicPropertySource
    static void backendUrls(DynamicPropertyRegistry registry) {
        String base = "http://localhost:" + backend.getAddress().getPort();
        registry.add("auth.login.url", () -> base + "/token");
        registry.add("back-ixlalix.url", () -> base + "/query");
    }

    /** The model answers DAX for a question, DIRECT_RESPONSE for a greeting, and echoes what a summary is sent. */
    @BeforeEach
    void mockModel() {
        // Routes by the user message. The summary step's message starts with "Consulta del
        // usuario:" and gets back "Resumen | " plus the whole prompt text, so tests can see which
        // rows and instructions reached the summary. A message containing "Hola" gets a direct
        // response, and anything else gets a fenced DAX query.
        when(chatModel.call(any(Prompt.class))).thenAnswer(invocation -> {
            Prompt prompt = invocation.getArgument(0);
            String user = prompt.getUserMessage().getText();
            String answer = user.startsWith("Consulta del usuario:") ? "Resumen | " + prompt.getContents()
                    : user.contains("Hola") ? "DIRECT_RESPONSE: Hola, ¿en qué te ayudo?" : "```dax\nEVALUATE 'Ventas'\n```";
            return new ChatResponse(List.of(new Generation(new AssistantMessage(answer))));
        });
    }

    @Test
    void startListsTheToolInTheDiagnostic(CapturedOutput output) throws Exception {
        // Calls the runner again inside the test so its lines land in this test's captured output.
        toolDiagnosticRunner.run();
        assertThat(output.getOut()).contains("--- TOOL DIAGNOSTIC ---").contains("name=consultarIxlalix");
    }

    @Test
    void mcpToolIsListedAndCalledOverSse() {
        // Connects over SSE to the running server; try-with-resources closes the client when the
        // test ends.
        try (McpSyncClient client = McpClient.sync(HttpClientSseClientTransport.builder("http://localhost:" + port).build()).build()) {
            client.initialize();
            // containsExactly requires the server to expose this one tool and no other.
            assertThat(client.listTools().tools()).extracting(McpSchema.Tool::name).containsExactly("consultarIxlalix");
            McpSchema.CallToolResult result = client.callTool(
                    new McpSchema.CallToolRequest("consultarIxlalix", Map.of("prompt", "¿Cuáles fueron las ventas?")));
            // "Monto=12500" is how the backend row prints as a map, so this checks the row passed
            // through the real token and query calls into the echoed summary prompt.
            assertThat(((McpSchema.TextContent) result.content().get(0)).text()).contains("Resumen", "Monto=12500");
        }
    }

    @Test
    void postMcpAnswersTheResultAndRefusesABlankPrompt() {
        // The result contains "Mes=Octubre, Monto=12500" because the mocked summary echoes the row
        // map's text form.
        ResponseEntity<Map> ok = rest.postForEntity("/mcp", Map.of("prompt", "¿Cuáles fueron las ventas?"), Map.class);
        assertThat(ok.getBody().get("result")).asString().contains("Resumen", "Mes=Octubre, Monto=12500");

        // A whitespace-only prompt counts as blank and is rejected with 400 and an error field.
        ResponseEntity<Map> blank = rest.postForEntity("/mcp", Map.of("prompt", " "), Map.class);
        assertThat(blank.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(blank.getBody()).containsKey("error");
    }

    @Test
    void aFailingModelGetsTheFallbackAnswer() {
        // Replaces the @BeforeEach stub for this test only, so every model call throws; the
        // endpoint is expected to answer the fallback text rather than an error status.
        when(chatModel.call(any(Prompt.class))).thenThrow(new IllegalStateException("timeout"));
        ResponseEntity<Map> answer = rest.postForEntity("/mcp", Map.of("prompt", "¿Cuáles fueron las ventas?"), Map.class);
        assertThat(answer.getBody().get("result")).asString().startsWith("Lo siento, no pude procesar tu solicitud");
    }

    @Test
    void bridgeAnswersWhitelistedUsersByName() {
        // Shaped like a WhatsApp webhook message: the sender number is in from, the text is under
        // text.body, and name and position are under context. The sender matches the whitelist
        // property set on the class.
        Map<String, Object> message = Map.of("from", "5215550001", "text", Map.of("body", "¿Cuáles fueron las ventas?"),
                "context", Map.of("userName", "María", "userPosition", "Gerente"));
        Map<?, ?> reply = rest.postForObject("/api/bridge/message", message, Map.class);
        assertThat(reply.get("status")).isEqualTo("success");
        // The reply list prints as maps, hence "type=text". "Te diriges a: María (Gerente)"
        // appears because the echoed prompt shows that the name and position reached the summary
        // instructions.
        assertThat(reply.get("replies")).asString().contains("type=text", "Te diriges a: María (Gerente)", "Monto=12500");

        // A number outside the whitelist gets an access-denied reply rather than an HTTP error.
        // This body uses a top-level prompt field instead of text.body.
        Map<?, ?> denied = rest.postForObject("/api/bridge/message", Map.of("from", "5219999999", "prompt", "Hola"), Map.class);
        assertThat(denied.get("replies")).asString().contains("Acceso denegado");

        // A whitelisted sender with neither prompt nor text is rejected with 400.
        ResponseEntity<Map> empty = rest.postForEntity("/api/bridge/message", Map.of("from", "5215550001"), Map.class);
        assertThat(empty.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void openApiDocsAreTitled() {
        // The title string is matched in the raw JSON, so its exact spacing and quoting matter.
        assertThat(rest.getForObject("/v3/api-docs", String.class)).contains("\"title\":\"McpServerIxlalix API\"");
        assertThat(rest.getForEntity("/swagger-ui.html", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void requestsUnderMcpAreLogged(CapturedOutput output) {
        // sessionId=none names no open session, so only the interceptor's log line is checked, not
        // the response status.
        rest.postForEntity("/mcp/message?sessionId=none", Map.of(), String.class);
        assertThat(output.getOut()).contains("MCP Connection/Request: POST /mcp/message");
    }
}
