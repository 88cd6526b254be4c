/*
 * Starts the Spring Boot application, whose component scan from this package picks up the config,
 * controller and exception-handler classes beneath it.
 */
package ixlalix.mcpserveragrota;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class McpServerIxlalixApplication {

    public static void main(String[] args) {
        SpringApplication.run(McpServerIxlalixApplication.class, args);
    }

}
