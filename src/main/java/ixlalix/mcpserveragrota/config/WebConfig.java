/*
 * Registers the injected McpLoggingInterceptor with Spring MVC. No path patterns are added, so the
 * registry applies it to every mapped handler request, and the interceptor itself decides what to
 * log.
 */
package ixlalix.mcpserveragrota.config;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@RequiredArgsConstructor
public class WebConfig implements WebMvcConfigurer {

    private final McpLoggingInterceptor mcpLoggingInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(mcpLoggingInterceptor);
    }
}
