/*
 * Builds QueryService on a real ChatClient over a mocked ChatModel and a real PromptLoaderService,
 * then captures the Prompt the model received to check how the service assembles it. The transform
 * case checks fence stripping and that user identity and history are placed before the loaded DAX
 * prompt. The summary cases check row truncation, the addressee line, and that an empty result
 * never reaches the model.
 */
package ixlalix.mcpserveragrota.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;

class QueryServiceTest {

    ChatModel chatModel = mock(ChatModel.class);
    QueryService queryService = new QueryService(ChatClient.builder(chatModel), new PromptLoaderService());

    void modelAnswers(String answer) {
        when(chatModel.call(any(Prompt.class))).thenReturn(new ChatResponse(List.of(new Generation(new AssistantMessage(answer)))));
    }

    Prompt sentPrompt() {
        ArgumentCaptor<Prompt> prompt = ArgumentCaptor.forClass(Prompt.class);
        // verify without a count also asserts the model was called exactly once.
        verify(chatModel).call(prompt.capture());
        return prompt.getValue();
    }

    @Test
    void transformStripsFencesAndPutsTheUserBeforeThePrompt() {
        // The leading and trailing spaces and the ```dax fence around the answer must all be
        // removed.
        modelAnswers(" ```dax\nEVALUATE 'Ventas'\n``` ");
        assertThat(queryService.transformToSql("ventas", "Ana", "Gerente", "ayer: cartera")).isEqualTo("EVALUATE 'Ventas'");
        Prompt prompt = sentPrompt();
        assertThat(prompt.getInstructions().get(0).getText())
                .startsWith("Usuario actual: Ana (Gerente)\n\n=== HISTORIAL")
                .contains("ayer: cartera")
                .endsWith(new PromptLoaderService().getDaxTransformationPrompt());
        assertThat(prompt.getUserMessage().getText()).isEqualTo("ventas");
    }

    @Test
    void summarySendsAtMostFifteenRows() {
        // The 40 rows are numbered 0 to 39, so the cut-off point shows in the prompt text.
        List<Map<String, Object>> rows = IntStream.range(0, 40).<Map<String, Object>>mapToObj(i -> Map.of("fila", i)).toList();
        modelAnswers("Resumen");
        assertThat(queryService.summarizeResponse("ventas", rows, "Ana", "", "")).isEqualTo("Resumen");
        Prompt prompt = sentPrompt();
        // Row 14 closes the printed list and row 15 is absent, so exactly the first 15 rows (0 to
        // 14) are sent.
        assertThat(prompt.getUserMessage().getText()).startsWith("Consulta del usuario: ventas")
                .contains("{fila=14}]").doesNotContain("{fila=15}");
        // With an empty position and history, the name is followed directly by a newline, with no
        // parenthesised position.
        assertThat(prompt.getInstructions().get(0).getText()).startsWith("Te diriges a: Ana\n");
    }

    @Test
    void summaryOfNoRowsSkipsTheModel() {
        assertThat(queryService.summarizeResponse("ventas", List.of(), "", "", ""))
                .isEqualTo("No se encontraron datos para responder a la consulta.");
        verify(chatModel, never()).call(any(Prompt.class));
    }
}
