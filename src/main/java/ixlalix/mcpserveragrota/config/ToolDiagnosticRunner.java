/*
 * Prints a startup report to standard output in three independent steps. First it lists every
 * ToolCallback bean with its tool name. Then it shows the contents of a bean named "syncTools" if
 * one exists, and last it checks whether the "ixlalixMcpTools" bean exists. Each step has its own
 * try block, so a failure in one does not stop the next. The runner only reads the application
 * context and changes nothing.
 */
package ixlalix.mcpserveragrota.config;

import java.util.List;

import org.springframework.ai.tool.ToolCallback;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ToolDiagnosticRunner implements CommandLineRunner {

    private final ApplicationContext ctx;

    public ToolDiagnosticRunner(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Spring Boot calls this once, after the context has been refreshed and its singleton beans
     * created.
     */
    @Override
    public void run(String... args) throws Exception {
        System.out.println("--- TOOL DIAGNOSTIC ---");

        System.out.println("1. Checking for ToolCallback beans...");
        try {
            // Only beans whose own type is ToolCallback are found here. A List<ToolCallback> bean,
            // such as the one ToolConfig defines, is a List and does not match.
            String[] callbackBeans = ctx.getBeanNamesForType(ToolCallback.class);
            for (String cb : callbackBeans) {
                ToolCallback bean = ctx.getBean(cb, ToolCallback.class);
                System.out.println("ToolCallback Bean: " + cb + " [Tool Name: " + bean.getToolDefinition().name() + "]");
            }
        } catch (Exception e) {
            System.out.println("Error getting ToolCallback beans: " + e.getMessage());
        }

        System.out.println("\n2. Checking for 'syncTools' bean content...");
        try {
            if (ctx.containsBean("syncTools")) {
                Object syncTools = ctx.getBean("syncTools");
                System.out.println("syncTools Bean Type: " + syncTools.getClass().getName());
                
                // Size and items are printed only when the bean is a List; for any other type,
                // only its class name appears.
                if (syncTools instanceof List<?> list) {
                    System.out.println("syncTools List size: " + list.size());
                    for (Object item : list) {
                        System.out.println(" - Item: " + item.getClass().getName() + " -> " + item.toString());
                    }
                }
            } else {
                System.out.println("'syncTools' bean not found.");
            }
        } catch (Exception e) {
            System.out.println("Error checking 'syncTools': " + e.getMessage());
        }

        System.out.println("\n3. Checking for IxlalixMcpTools bean...");
        try {
             // Just check existence by name
             if (ctx.containsBean("ixlalixMcpTools")) {
                 // Getting the bean creates it if it has not been created yet, and the printed
                 // class can be a proxy subclass, not IxlalixMcpTools itself.
                 Object bean = ctx.getBean("ixlalixMcpTools");
                 System.out.println("ixlalixMcpTools Bean found. Class: " + bean.getClass().getName());
             } else {
                 System.out.println("ixlalixMcpTools bean NOT found.");
             }
        } catch (Exception e) {
        }
        
        System.out.println("\n--- END TOOL DIAGNOSTIC ---");
    }
}
