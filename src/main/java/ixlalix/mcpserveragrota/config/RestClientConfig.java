/*
 * Exposes one RestClient bean built from Spring Boot's auto-configured builder, so services share
 * a preconfigured HTTP client.
 */
package ixlalix.mcpserveragrota.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestClient;

@Configuration
public class RestClientConfig {
    @Bean
    public RestClient restClient(RestClient.Builder builder) {
        return builder.build();
    }
}
