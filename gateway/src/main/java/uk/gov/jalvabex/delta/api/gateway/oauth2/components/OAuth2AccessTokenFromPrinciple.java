/*
 * Turns an authenticated principal into a bearer access token that wraps the JWT held by the user,
 * for use as a reactive flatMap step. Any other kind of principal gives an empty Mono, which ends
 * a chain built on it without a value.
 */
package uk.gov.jalvabex.delta.api.gateway.oauth2.components;

import java.security.Principal;
import java.time.Instant;
import java.util.function.Function;

import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import uk.gov.jalvabex.delta.api.gateway.jwt.JwtOAuth2User;

@Component
public class OAuth2AccessTokenFromPrinciple implements Function<Principal, Mono<OAuth2AccessToken>> {
    @Override
    public Mono<OAuth2AccessToken> apply(Principal principal) {
        if (principal instanceof OAuth2AuthenticationToken) {
            OAuth2AuthenticationToken authenticationToken = (OAuth2AuthenticationToken) principal;
            OAuth2User user = authenticationToken.getPrincipal();
            if (user instanceof JwtOAuth2User) {
                JwtOAuth2User jwtOAuth2User = (JwtOAuth2User) user;
                // The token is valid from now until 60 seconds later. For example, one issued at
                // time t expires at t plus 60 s. The two Instant.now() calls are made separately,
                // so they may differ slightly.
                OAuth2AccessToken accessToken = new OAuth2AccessToken(
                        OAuth2AccessToken.TokenType.BEARER,
                        jwtOAuth2User.getJwtTokenValue(),
                        Instant.now(), Instant.now().plusSeconds(60L));
                return Mono.just(accessToken);
            }
        }
        return Mono.empty();
    }
}
