/*
 * Logs each request whose URI contains "/mcp/", with its HTTP method, URI and client address,
 * before the handler runs.
 */
package ixlalix.mcpserveragrota.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
@Component
public class McpLoggingInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String uri = request.getRequestURI();
        if (uri.contains("/mcp/")) {
            log.info("📡 MCP Connection/Request: {} {} from {}", 
                request.getMethod(), 
                uri,
                request.getRemoteAddr());
        }
        // Returning true lets every request go on to its handler, so this interceptor only
        // observes and never blocks.
        return true;
    }
}
