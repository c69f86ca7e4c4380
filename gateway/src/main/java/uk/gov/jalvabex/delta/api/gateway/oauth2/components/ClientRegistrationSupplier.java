/*
 * Supplies the OAuth2 client registration for the gateway's token exchange, building its
 * authorization-code endpoints from the configured realm URI.
 */
package uk.gov.jalvabex.delta.api.gateway.oauth2.components;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.stereotype.Component;

@Component
public class ClientRegistrationSupplier implements Supplier<ClientRegistration> {

    /**
     * Both endpoint paths are appended with a leading slash, so this should be the realm base
     * without one; having no default, a missing property stops bean creation.
     */
    @Value("${keycloak.realm-uri}")
    private String realmUri;

    /**
     * Builds a new registration on every call. The registration id and the client id are both
     * "api-gateway".
     */
    @Override
    public ClientRegistration get() {
        // Spring Security fills the redirect placeholders per request, so {registrationId} becomes
        // api-gateway.
        return ClientRegistration.withRegistrationId("api-gateway")
                .clientId("api-gateway")
                .clientSecret("<client-secret>")
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .tokenUri(realmUri + "/protocol/openid-connect/token")
                .authorizationUri(realmUri + "/protocol/openid-connect/auth")
                .redirectUri("{baseUrl}/login/oauth2/code/{registrationId}")
                .build();
    }
}
