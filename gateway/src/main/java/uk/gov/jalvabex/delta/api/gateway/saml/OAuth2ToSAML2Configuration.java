/*
 * Chains the principal-to-token, request-builder, exchange-client and SAML-conversion steps into
 * one gateway filter. The principal becomes a bearer token, then an exchange request, then a token
 * response. The response's access token is then turned into an encoded SAML document, which is
 * written into the Authorization header of a mutated request before the chain continues. The
 * method that builds the filter carries no @Bean annotation here.
 */
package uk.gov.jalvabex.delta.api.gateway.saml;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.web.server.ServerWebExchange;

import uk.gov.jalvabex.delta.api.gateway.oauth2.components.OAuth2AccessTokenFromPrinciple;
import uk.gov.jalvabex.delta.api.gateway.oauth2.components.TokenExchangeRequestBuilder;
import uk.gov.jalvabex.delta.api.gateway.saml.components.AccessTokenToSAMLResponse;
import uk.gov.jalvabex.delta.api.gateway.token.OAuth2ToSAML2TokenExchangeClient;

@Configuration
public class OAuth2ToSAML2Configuration {

    @Autowired
    private OAuth2AccessTokenFromPrinciple oAuth2AccessTokenFromPrinciple;

    @Autowired
    private TokenExchangeRequestBuilder tokenExchangeRequestBuilder;
    /**
     * Created directly rather than injected, so the container does not manage or wire it.
     */
    private OAuth2ToSAML2TokenExchangeClient accessTokenExchangeClient = new OAuth2ToSAML2TokenExchangeClient();
    @Autowired
    private AccessTokenToSAMLResponse toSAMLResponse;

    public GlobalFilter oauth2ToSAML2GlobalFilter() {
        // There is no defaultIfEmpty step. If any stage is empty, such as with no principal or a
        // non-JWT user, chain.filter is never invoked and the request is not passed on. Errors
        // from the exchange propagate unchanged.
        return (exchange, chain) ->
                exchange.getPrincipal()
                        .flatMap(oAuth2AccessTokenFromPrinciple)
                        .flatMap(tokenExchangeRequestBuilder)
                        .flatMap(accessTokenExchangeClient::getTokenResponse)
                        .map(OAuth2AccessTokenResponse::getAccessToken)
                        .map(toSAMLResponse)
                        .map(saml -> withSAMLAuthentication(exchange, saml))
                        .flatMap(chain::filter);
    }

    /**
     * Returns a copy of the exchange whose Authorization header is replaced, not appended to, with
     * the SAML token value.
     */
    private ServerWebExchange withSAMLAuthentication(ServerWebExchange exchange, String encodedSAML2ResponseDocument) {
        return
                exchange
                        .mutate()
                        .request(r -> r.headers(headers -> headers.set("Authorization", "SAML token=" + encodedSAML2ResponseDocument)))
                        .build();
    }
}
