/*
 * Provides a route filter that exchanges the caller's JWT for a SAML document before forwarding
 * the request. The filter reads the principal and builds a 60-second bearer token from the JWT
 * held by a JwtOAuth2User. It sends that token, with the client registration and the configured
 * audience, to the exchange client. The returned access token is converted to an encoded SAML
 * document and written into the Authorization header. Requests without such a principal are passed
 * on unchanged. Authorization errors from the exchange are rewrapped so that they carry the client
 * registration id.
 */
package uk.gov.jalvabex.delta.api.gateway.saml;

import java.security.Principal;
import java.time.Instant;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.cloud.gateway.support.GatewayToStringStyler;
import org.springframework.security.oauth2.client.ClientAuthorizationException;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.server.ServerOAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import uk.gov.jalvabex.delta.api.gateway.jwt.JwtOAuth2User;
import uk.gov.jalvabex.delta.api.gateway.oauth2.components.ClientRegistrationSupplier;
import uk.gov.jalvabex.delta.api.gateway.saml.components.AccessTokenToSAMLResponse;
import uk.gov.jalvabex.delta.api.gateway.token.OAuth2ToSAML2TokenExchangeClient;
import uk.gov.jalvabex.delta.api.gateway.token.OAuth2ToSAML2TokenExchangeRequest;

@Component
public class OAuth2ToSAML2TokenExchangeGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    /**
     * Audience sent in the token exchange, read from trampoline.audience.
     */
    @Value("${trampoline.audience}")
    private String audience;
    Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ServerOAuth2AuthorizedClientRepository authorizedClientRepository;
    @Autowired
    private AccessTokenToSAMLResponse toSAMLResponseDocument;
    @Autowired
    private ReactiveClientRegistrationRepository clientRegistrationRepository;
    @Autowired
    private ClientRegistrationSupplier clientRegistrationSupplier;

    /**
     * Constructed here instead of injected, so each factory instance owns its own exchange client.
     */
    private OAuth2ToSAML2TokenExchangeClient accessTokenResponseClient = new OAuth2ToSAML2TokenExchangeClient();

    @Override
    public GatewayFilter apply(Object config) {
        return new GatewayFilter() {
            @Override
            public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
                // defaultIfEmpty keeps requests moving. When the principal is missing or is not a
                // JWT-backed OAuth2 login, the original exchange is forwarded with its headers
                // untouched. Errors, by contrast, skip chain.filter and go back to the caller.
                return exchange.getPrincipal()
                        .flatMap(principal -> authorizedClientForPrinciple(principal))
                        .map(OAuth2AccessTokenResponse::getAccessToken)
                        .map(at -> withSAMLAuthentication(exchange, at))
                        .defaultIfEmpty(exchange)
                        .flatMap(chain::filter);
            }

            @Override
            public String toString() {
                // Describes the filter by its enclosing factory, so route listings and logs show
                // the factory's name rather than an anonymous class.
                return GatewayToStringStyler.filterToStringCreator(OAuth2ToSAML2TokenExchangeGatewayFilterFactory.this)
                        .toString();
            }
        };
    }

    /**
     * Gives an empty Mono for any principal that is not an OAuth2AuthenticationToken holding a
     * JwtOAuth2User. Otherwise it performs the exchange and emits its token response.
     */
    private Mono<OAuth2AccessTokenResponse> authorizedClientForPrinciple(Principal principal) {
        if (principal instanceof OAuth2AuthenticationToken) {
            OAuth2AuthenticationToken authenticationToken = (OAuth2AuthenticationToken) principal;
            OAuth2User user = authenticationToken.getPrincipal();
            if (user instanceof JwtOAuth2User) {
                JwtOAuth2User jwtOAuth2User = (JwtOAuth2User) user;
                // The expiry is fixed at 60 seconds after now, regardless of the JWT's own
                // lifetime.
                OAuth2AccessToken accessToken = new OAuth2AccessToken(
                        OAuth2AccessToken.TokenType.BEARER,
                        jwtOAuth2User.getJwtTokenValue(),
                        Instant.now(), Instant.now().plusSeconds(60L));
                ClientRegistration clientRegistration = clientRegistrationSupplier.get();
                return Mono.just(new OAuth2ToSAML2TokenExchangeRequest(
                        clientRegistration, audience, accessToken)
                        )
                        .flatMap(tokenExchangeRequest -> accessTokenResponseClient.getTokenResponse(tokenExchangeRequest))
                        .onErrorMap(OAuth2AuthorizationException.class, errorMap(authenticationToken));
            } else {
                return Mono.empty();
            }
        } else {
            return Mono.empty();
        }
    }

    /**
     * Keeps the original OAuth2 error and cause, and adds the authorized client registration id
     * from the token. The resulting exception then names the registration the failure belongs to.
     */
    private static Function<OAuth2AuthorizationException, ClientAuthorizationException> errorMap(
            final OAuth2AuthenticationToken authenticationToken) {

        return ex -> new ClientAuthorizationException(ex.getError(), authenticationToken.getAuthorizedClientRegistrationId(), ex);

    }

    private ServerWebExchange withSAMLAuthentication(ServerWebExchange exchange, OAuth2AccessToken accessToken) {
        // The SAML conversion runs before the request is mutated. The header becomes "SAML token="
        // followed by the encoded document, and it overwrites any existing Authorization value.
        String encodedSAML2ResponseDocument = toSAMLResponseDocument.apply(accessToken);
        return
                exchange
                        .mutate()
                        .request(r -> r.headers(headers -> headers.set("Authorization", "SAML token=" + encodedSAML2ResponseDocument)))
                        .build();
    }

}
