/*
 * Tests the tool's decision path with both services mocked. The model's output from transformToSql
 * decides whether BackIxlalix is called at all, and the backend response then decides between a
 * summary and one of several fixed apologies. Both the one-argument and three-argument forms of
 * consultarIxlalix are used, and the latter's name and position show up in the summary call and
 * the apologies.
 */
package ixlalix.mcpserveragrota.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import ixlalix.mcpserveragrota.model.dto.PowerBIQueryResponse;
import ixlalix.mcpserveragrota.service.BackIxlalixClient;
import ixlalix.mcpserveragrota.service.QueryService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IxlalixMcpToolsTest {

    QueryService queryService = mock(QueryService.class);
    BackIxlalixClient backIxlalixClient = mock(BackIxlalixClient.class);
    IxlalixMcpTools tools = new IxlalixMcpTools(queryService, backIxlalixClient);

    void modelAnswers(String dax) {
        // The anyString matchers let the stub answer whatever name, position and history the tool
        // passes.
        when(queryService.transformToSql(anyString(), anyString(), anyString(), anyString())).thenReturn(dax);
    }

    @Test
    void answersWithoutBackIxlalixWhenTheModelGivesNoDax() {
        // The DIRECT_RESPONSE: prefix and surrounding spaces are stripped, and the rest is
        // returned as the answer.
        modelAnswers("  DIRECT_RESPONSE: Hola María ");
        assertThat(tools.consultarIxlalix("Hola")).isEqualTo("Hola María");

        // Plain text without the prefix is also returned unchanged instead of being sent as a
        // query.
        modelAnswers("Hola, soy tu asistente de datos");
        assertThat(tools.consultarIxlalix("¿Quién eres?")).isEqualTo("Hola, soy tu asistente de datos");

        // An empty model answer yields the generic fallback. Across all three cases the backend is
        // never queried.
        modelAnswers("");
        assertThat(tools.consultarIxlalix("???")).startsWith("Lo siento, no pude procesar tu solicitud");
        verifyNoInteractions(backIxlalixClient);
    }

    @Test
    void summarizesOnlySuccessfulResultsWithRows() {
        modelAnswers("EVALUATE 'Ventas'");
        List<Map<String, Object>> rows = List.of(Map.of("Monto", 10));
        when(backIxlalixClient.sendQuery("EVALUATE 'Ventas'")).thenReturn(new PowerBIQueryResponse("success", rows, null));
        // The history argument reaches the summary as an empty string in this call.
        when(queryService.summarizeResponse("ventas", rows, "Ana", "Gerente", "")).thenReturn("Vendiste 10");
        assertThat(tools.consultarIxlalix("ventas", "Ana", "Gerente")).isEqualTo("Vendiste 10");

        // A success with zero rows gets a fixed no-results message instead of a summary.
        when(backIxlalixClient.sendQuery(anyString())).thenReturn(new PowerBIQueryResponse("success", List.of(), null));
        assertThat(tools.consultarIxlalix("ventas")).contains("no se encontraron resultados");

        // An error status gets an apology that names the user passed in.
        when(backIxlalixClient.sendQuery(anyString())).thenReturn(new PowerBIQueryResponse("error", null, "tabla"));
        assertThat(tools.consultarIxlalix("ventas", "Ana", "Gerente")).startsWith("Lo siento Ana, no logré encontrar");

        // This stub throws for any query, so it takes over from the earlier ones and models a
        // backend that cannot be reached.
        when(backIxlalixClient.sendQuery(anyString())).thenThrow(new RuntimeException("Connection refused"));
        assertThat(tools.consultarIxlalix("ventas")).startsWith("En este momento no puedo acceder a los reportes");
    }

    @Test
    void apologizesWhenBackIxlalixSendsNoBody() {
        modelAnswers("EVALUATE 'Ventas'");
        // A null response, as when the backend returns no body, is answered with the
        // technical-problem message rather than an exception.
        when(backIxlalixClient.sendQuery(any())).thenReturn(null);
        assertThat(tools.consultarIxlalix("ventas")).contains("problema técnico");
    }
}
