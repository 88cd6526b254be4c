package ixlalix.mcpserveragrota.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * Servicio para cargar prompts desde archivos del classpath.
 */
@Slf4j
@Service
public class PromptLoaderService {

    private static final String PROMPT_DIR = "prompts/";

    /**
     * Carga un prompt desde un archivo en resources/prompts/
     * 
     * @param filename el nombre del archivo (ej: "dax-transformation.txt")
     * @return el contenido del prompt
     * @throws RuntimeException si el archivo no puede ser leído
     */
    public String loadPrompt(String filename) {
        try {
            // The file is read from the classpath on every call, with no caching. The filename is
            // appended to "prompts/" exactly as given.
            ClassPathResource resource = new ClassPathResource(PROMPT_DIR + filename);
            String content = StreamUtils.copyToString(
                    resource.getInputStream(),
                    StandardCharsets.UTF_8);
            log.debug("Loaded prompt from: {}", filename);
            return content;
        } catch (IOException e) {
            log.error("Failed to load prompt file: {}", filename, e);
            throw new RuntimeException("Could not load prompt file: " + filename, e);
        }
    }

    /**
     * Carga el prompt de transformación SQL a DAX.
     */
    public String getDaxTransformationPrompt() {
        return loadPrompt("dax-transformation.txt");
    }

    /**
     * Carga el prompt de resumen de respuestas.
     */
    public String getResponseSummaryPrompt() {
        return loadPrompt("response-summary.txt");
    }
}
