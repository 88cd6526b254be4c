/*
 * Publishes an OpenAPI bean that carries the title, description and version shown in the generated
 * API documentation.
 */
package ixlalix.mcpserveragrota.config;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenApiConfig {
    @Bean
    public OpenAPI mcpServerOpenAPI() {
        // Only the info block is set, so servers, security schemes and paths come from the library
        // defaults.
        return new OpenAPI()
                .info(new Info()
                        .title("McpServerIxlalix API")
                        .description("API for MCP Server Ixlalix")
                        .version("1.0"));
    }
}
