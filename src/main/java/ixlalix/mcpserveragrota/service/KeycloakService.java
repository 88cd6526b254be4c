/*
 * Obtains an access token through a form login against the configured URL and caches it in memory
 * until shortly before it expires. Callers use getAccessToken and pass true to skip the cache
 * after a token was rejected. The methods are synchronized, so concurrent callers wait for one
 * fetch and then read the token it cached. Failures are logged and rethrown, and the Resilience4j
 * circuit breaker routes them to a fallback that throws a RuntimeException.
 */
package ixlalix.mcpserveragrota.service;

import ixlalix.mcpserveragrota.model.dto.KeycloakTokenResponse;

import io.github.resilience4j.circuitbreaker.annotation.CircuitBreaker;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

@Slf4j
@Service
@RequiredArgsConstructor
public class KeycloakService {

    private final RestClient restClient;

    @Value("${auth.login.url}")
    private String loginUrl;

    @Value("${auth.username}")
    private String username;

    @Value("${auth.password}")
    private String password;

    @Value("${auth.client-id}")
    private String clientId;

    @Value("${auth.grant-type}")
    private String grantType;

    /**
     * Null until the first successful login. expirationTime is an epoch-millisecond deadline
     * compared against System.currentTimeMillis, and both fields are written together inside the
     * lock.
     */
    private String cachedToken;
    private long expirationTime;

    public String getAccessToken() {
        return getAccessToken(false);
    }

    @CircuitBreaker(name = "default", fallbackMethod = "fallbackGetAccessToken")
    public synchronized String getAccessToken(boolean forceRefresh) {
        if (!forceRefresh && cachedToken != null && System.currentTimeMillis() < expirationTime) {
            return cachedToken;
        }

        try {
            MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
            formData.add("username", username);
            formData.add("password", password);
            formData.add("client_id", clientId);
            formData.add("grant_type", grantType);

            KeycloakTokenResponse response = restClient.post()
                    .uri(loginUrl)
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .body(formData)
                    .retrieve()
                    .toEntity(KeycloakTokenResponse.class)
                    .getBody();

            // A null body or a missing token returns null and leaves the cache untouched, so the
            // next call tries the login again.
            if (response != null && response.getAccessToken() != null) {
                log.info("✅ Autenticación exitosa con BackIxlalix en: {}", loginUrl);
                this.cachedToken = response.getAccessToken();
                // El token se da por caducado 30 segundos antes de su expiración real
                long expiresInSeconds = response.getExpiresIn() != null ? response.getExpiresIn() : 300L;
                // Example: expires_in 300 gives 270 seconds, a deadline 270000 ms from now, and a
                // missing value falls back to the same 300. A value under 30 gives a deadline
                // already in the past, so every call fetches anew.
                this.expirationTime = System.currentTimeMillis() + ((expiresInSeconds - 30L) * 1000L);
                return this.cachedToken;
            }
            log.warn("⚠️ Autenticación fallida con BackIxlalix en: {} (Respuesta vacía o sin token)", loginUrl);
            return null;
        } catch (Exception e) {
            log.error("❌ Error conectando con el servicio de autenticación en {}: {}", loginUrl, e.getMessage());
            throw e;
        }
    }

    public synchronized String fallbackGetAccessToken(boolean forceRefresh, Throwable t) {
        log.error("🚨 Circuit Breaker fallback para getAccessToken en {}: {}", loginUrl, t.getMessage());
        throw new RuntimeException("No se pudo obtener el token de acceso debido a una falla en el circuito: " + t.getMessage());
    }

}
