/*
 * Calls the IOException handler directly with two messages. "Broken pipe", as when an SSE client
 * disconnects, must be logged without a WARN line and swallowed. A different message such as "Disk
 * full" must be logged as unexpected and rethrown unchanged.
 */
package ixlalix.mcpserveragrota.exception;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;

@ExtendWith(OutputCaptureExtension.class)
class GlobalExceptionHandlerTest {

    @Test
    void aDroppedSseStreamIsLoggedQuietly(CapturedOutput output) throws IOException {
        GlobalExceptionHandler handler = new GlobalExceptionHandler();
        handler.handleIOException(new IOException("Broken pipe"), new MockHttpServletRequest());
        // The capture covers everything printed so far in the test, so no WARN line may appear
        // before the second call.
        assertThat(output.getOut()).contains("closed/aborted gracefully").doesNotContain("WARN");

        assertThatThrownBy(() -> handler.handleIOException(new IOException("Disk full"), new MockHttpServletRequest()))
                .hasMessage("Disk full");
        assertThat(output.getOut()).contains("Unexpected IOException");
    }
}
