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

    Prompt modelAnswers(String answer, Runnable call) {
        when(chatModel.call(any(Prompt.class))).thenReturn(new ChatResponse(List.of(new Generation(new AssistantMessage(answer)))));
        call.run();
        ArgumentCaptor<Prompt> prompt = ArgumentCaptor.forClass(Prompt.class);
        verify(chatModel).call(prompt.capture());
        return prompt.getValue();
    }

    @Test
    void transformStripsFencesAndPutsTheUserBeforeThePrompt() {
        String[] dax = new String[1];
        Prompt prompt = modelAnswers(" ```dax\nEVALUATE 'Ventas'\n``` ",
                () -> dax[0] = queryService.transformToSql("ventas", "Ana", "Gerente", "ayer: cartera"));
        assertThat(dax[0]).isEqualTo("EVALUATE 'Ventas'");
        assertThat(prompt.getInstructions().get(0).getText())
                .startsWith("Usuario actual: Ana (Gerente)\n\n=== HISTORIAL")
                .contains("ayer: cartera")
                .endsWith(new PromptLoaderService().getDaxTransformationPrompt());
        assertThat(prompt.getUserMessage().getText()).isEqualTo("ventas");
    }

    @Test
    void summarySendsAtMostFifteenRows() {
        List<Map<String, Object>> rows = IntStream.range(0, 40).<Map<String, Object>>mapToObj(i -> Map.of("fila", i)).toList();
        Prompt prompt = modelAnswers("Resumen", () -> assertThat(queryService.summarizeResponse("ventas", rows, "Ana", "", ""))
                .isEqualTo("Resumen"));
        assertThat(prompt.getUserMessage().getText()).startsWith("Consulta del usuario: ventas")
                .contains("{fila=14}]").doesNotContain("{fila=15}");
        assertThat(prompt.getInstructions().get(0).getText()).startsWith("Te diriges a: Ana\n");
    }

    @Test
    void summaryOfNoRowsSkipsTheModel() {
        assertThat(queryService.summarizeResponse("ventas", List.of(), "", "", ""))
                .isEqualTo("No se encontraron datos para responder a la consulta.");
        verify(chatModel, never()).call(any(Prompt.class));
    }
}
