/*
 * Turns the tool methods of IxlalixMcpTools into a list of ToolCallback objects, published as one
 * bean for Spring AI to expose.
 */
package ixlalix.mcpserveragrota.config;

import ixlalix.mcpserveragrota.tool.IxlalixMcpTools;

import java.util.Arrays;
import java.util.List;

import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbacks;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class ToolConfig {

    @Bean
    public List<ToolCallback> ixlalixTools(@Lazy IxlalixMcpTools ixlalixMcpTools) {
        // Arrays.asList returns a fixed-size list backed by the callback array.
        return Arrays.asList(ToolCallbacks.from(ixlalixMcpTools));
    }

}
