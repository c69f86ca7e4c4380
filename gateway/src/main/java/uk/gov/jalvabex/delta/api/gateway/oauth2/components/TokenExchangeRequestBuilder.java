/*
 * Wraps an access token in a token-exchange request, together with the current client registration
 * and the configured audience, and emits it as a single-value Mono.
 */
package uk.gov.jalvabex.delta.api.gateway.oauth2.components;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import uk.gov.jalvabex.delta.api.gateway.token.OAuth2ToSAML2TokenExchangeRequest;

@Component
public class TokenExchangeRequestBuilder implements Function<OAuth2AccessToken, Mono<OAuth2ToSAML2TokenExchangeRequest>> {


    /**
     * Taken from the trampoline.audience property. No default is given, so startup fails if the
     * property cannot be resolved.
     */
    @Value("${trampoline.audience}")
    private String audience;

    @Autowired
    private ClientRegistrationSupplier clientRegistrationSupplier;

    @Override
    public Mono<OAuth2ToSAML2TokenExchangeRequest> apply(OAuth2AccessToken accessToken) {
        // The client registration is fetched again on each call rather than kept.
        return Mono.just(new OAuth2ToSAML2TokenExchangeRequest(clientRegistrationSupplier.get(), audience, accessToken));
    }
}
