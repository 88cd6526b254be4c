/*
 * Builds the bridge controller outside Spring, so no whitelist is configured. The test checks that
 * a sender then gets an access-denied reply and that the tools mock is never called.
 */
package ixlalix.mcpserveragrota.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import ixlalix.mcpserveragrota.tool.IxlalixMcpTools;

import java.util.Map;

import org.junit.jupiter.api.Test;

class McpBridgeControllerTest {

    @Test
    void anEmptyWhitelistLetsNoOneIn() {
        IxlalixMcpTools tools = mock(IxlalixMcpTools.class);
        Map<String, Object> reply = new McpBridgeController(tools)
                .handleWhatsAppMessage(Map.of("from", "5215550001", "prompt", "Hola")).getBody();
        assertThat(reply.get("replies")).asString().contains("Acceso denegado");
        verifyNoInteractions(tools);
    }
}
