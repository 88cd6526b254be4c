/*
 * Catches IOExceptions thrown while handling any controller request. Disconnect messages from
 * streaming clients are logged at info level, and the method returns without writing a response.
 * Any other IOException is logged as a warning and rethrown, so the container handles it.
 */
package ixlalix.mcpserveragrota.exception;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@ControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(IOException.class)
    public void handleIOException(IOException ex, HttpServletRequest request) throws IOException {
        String message = ex.getMessage();
        
        // Common exceptions during SSE streaming when client disconnects
        if (message != null && (message.contains("anulado") || 
                                message.contains("Broken pipe") || 
                                message.contains("Connection reset by peer"))) {
            log.info("SSE Connection closed/aborted gracefully by client or network: {}", message);
            return;
        }
        
        log.warn("Unexpected IOException during request processing: {}", message, ex);
        throw ex;
    }
}
