/*
 * Drives BackIxlalixClient against a MockRestServiceServer bound to the same builder that produced
 * its RestClient. KeycloakService is mocked to return "old" for a normal token request and "new"
 * for a forced refresh. The expectations check which bearer token each request carries, and
 * verify() fails if an expected request was never made.
 */
package ixlalix.mcpserveragrota.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;

class BackIxlalixClientTest {

    RestClient.Builder builder = RestClient.builder();
    /**
     * Binding has to happen before builder.build() on the next field, or the client would be built
     * with the real request factory instead of the mock; field initializers run in this order.
     */
    MockRestServiceServer server = MockRestServiceServer.bindTo(builder).build();
    KeycloakService keycloakService = mock(KeycloakService.class);
    BackIxlalixClient client = new BackIxlalixClient(builder.build(), keycloakService);

    BackIxlalixClientTest() {
        // No Spring context runs here, so the backend URL field is written by reflection.
        ReflectionTestUtils.setField(client, "backIxlalixUrl", "http://back/query");
        when(keycloakService.getAccessToken(false)).thenReturn("old");
        when(keycloakService.getAccessToken(true)).thenReturn("new");
    }

    void backAnswers(String token, ResponseCreator response) {
        server.expect(header("Authorization", "Bearer " + token)).andRespond(response);
    }

    @Test
    void retriesOnceWithANewTokenAfterA401() {
        // The first call is refused with 401. The client must then ask Keycloak for a forced
        // refresh and resend the same DAX, wrapped as queries[0].query, with the new token.
        backAnswers("old", withStatus(HttpStatus.UNAUTHORIZED));
        server.expect(header("Authorization", "Bearer new"))
                .andExpect(content().json("{\"queries\":[{\"query\":\"EVALUATE 'Ventas'\"}]}"))
                .andRespond(withSuccess("{\"status\":\"success\",\"results\":[{\"Monto\":1}]}", MediaType.APPLICATION_JSON));
        assertThat(client.sendQuery("EVALUATE 'Ventas'").getResults()).containsExactly(Map.of("Monto", 1));
        server.verify();
    }

    @Test
    void aSecond401ReachesTheCaller() {
        backAnswers("old", withStatus(HttpStatus.UNAUTHORIZED));
        backAnswers("new", withStatus(HttpStatus.UNAUTHORIZED));
        // There is only one retry: a second 401 reaches the caller as Spring's Unauthorized
        // exception and no third request is sent.
        assertThatThrownBy(() -> client.sendQuery("EVALUATE 'Ventas'")).isInstanceOf(HttpClientErrorException.Unauthorized.class);
        server.verify();
    }
}
