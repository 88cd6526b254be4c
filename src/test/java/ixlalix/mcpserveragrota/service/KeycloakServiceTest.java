/*
 * Exercises token caching in KeycloakService against a mocked token endpoint, with its credential
 * fields written by reflection. Each expectation fixes how many logins may happen, so
 * server.verify() proves whether a call reused the cached token or fetched a new one. A 300-second
 * token is reused until a forced refresh, while a 30-second token is fetched again on every call.
 */
package ixlalix.mcpserveragrota.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestClient;

class KeycloakServiceTest {

    RestClient.Builder builder = RestClient.builder();
    /**
     * Bound before build() on the next field so the service's RestClient sends to the mock.
     */
    MockRestServiceServer server = MockRestServiceServer.bindTo(builder).build();
    KeycloakService keycloakService = new KeycloakService(builder.build());

    KeycloakServiceTest() {
        ReflectionTestUtils.setField(keycloakService, "loginUrl", "http://keycloak/token");
        ReflectionTestUtils.setField(keycloakService, "username", "user");
        ReflectionTestUtils.setField(keycloakService, "password", "secret");
        ReflectionTestUtils.setField(keycloakService, "clientId", "client");
        ReflectionTestUtils.setField(keycloakService, "grantType", "password");
    }

    void tokenEndpointAnswers(int count, String token, long expiresIn) {
        // times(count) allows the same form POST count times. formDataContains checks only the
        // listed fields, so password and grant_type are not asserted.
        server.expect(times(count), requestTo("http://keycloak/token"))
                .andExpect(content().formDataContains(Map.of("username", "user", "client_id", "client")))
                .andRespond(withSuccess("{\"access_token\":\"" + token + "\",\"expires_in\":" + expiresIn + "}",
                        MediaType.APPLICATION_JSON));
    }

    @Test
    void keepsTheTokenUntilForcedToRefresh() {
        tokenEndpointAnswers(1, "t1", 300);
        assertThat(keycloakService.getAccessToken()).isEqualTo("t1");
        assertThat(keycloakService.getAccessToken()).isEqualTo("t1");
        server.verify();

        // reset discards the consumed expectation so that the forced refresh is matched against a
        // new one.
        server.reset();
        tokenEndpointAnswers(1, "t2", 300);
        assertThat(keycloakService.getAccessToken(true)).isEqualTo("t2");
        server.verify();
    }

    @Test
    void logsInAgainWhenTheTokenHasThirtySecondsOrLessLeft() {
        // With expires_in 30 the second call logs in again. This pins the refresh margin at 30
        // seconds or more: a token with exactly that much life left is not reused.
        tokenEndpointAnswers(2, "short", 30);
        keycloakService.getAccessToken();
        keycloakService.getAccessToken();
        server.verify();
    }
}
