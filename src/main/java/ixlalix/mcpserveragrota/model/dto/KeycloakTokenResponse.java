/*
 * Holds the two fields read from a token endpoint's JSON reply, mapped from access_token and
 * expires_in.
 */
package ixlalix.mcpserveragrota.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeycloakTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;
    
    /**
     * The boxed Long stays null when the reply has no expires_in.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;
}
