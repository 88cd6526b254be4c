/*
 * Sends one SQL query text as a JSON POST, with a bearer token from KeycloakService, to the
 * configured back-end URL and returns the parsed response. sendQuery first uses the cached token.
 * If the server answers 401, it forces a token refresh and repeats the request exactly once, so a
 * second 401 reaches the caller. executeRequest makes the HTTP call, logs success or failure, and
 * rethrows any exception unchanged.
 */
package ixlalix.mcpserveragrota.service;

import ixlalix.mcpserveragrota.model.dto.PowerBIQuery;
import ixlalix.mcpserveragrota.model.dto.PowerBIQueryRequest;
import ixlalix.mcpserveragrota.model.dto.PowerBIQueryResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;

@Slf4j
@Service
@RequiredArgsConstructor
public class BackIxlalixClient {

    private final RestClient restClient;
    private final KeycloakService keycloakService;

    @Value("${back-ixlalix.url}")
    private String backIxlalixUrl;

/**
 * The request is built once and reused for the retry, so both attempts send the same body.
 */
public PowerBIQueryResponse sendQuery(String sqlQuery) {
    String token = keycloakService.getAccessToken(false);
    
    PowerBIQueryRequest request = new PowerBIQueryRequest(
            List.of(new PowerBIQuery(sqlQuery))
    );

    try {
        return executeRequest(request, token);
    } catch (HttpClientErrorException.Unauthorized e) {
        // Token rechazado: se fuerza su renovación y se reintenta una vez
        token = keycloakService.getAccessToken(true);
        return executeRequest(request, token);
    }
}

    private PowerBIQueryResponse executeRequest(PowerBIQueryRequest request, String token) {
        try {
            PowerBIQueryResponse response = restClient.post()
                    .uri(backIxlalixUrl)
                    .header("Authorization", "Bearer " + token)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(request)
                    .retrieve()
                    .body(PowerBIQueryResponse.class);
            log.info("✅ Consulta enviada exitosamente a BackIxlalix en: {}", backIxlalixUrl);
            return response;
        } catch (Exception e) {
            log.error("❌ Error enviando consulta a BackIxlalix en {}: {}", backIxlalixUrl, e.getMessage());
            // Rethrowing the same exception keeps the Unauthorized type visible to the catch in
            // sendQuery, which is what triggers the single retry.
            throw e;
        }
    }

}
