package uk.gov.jalvabex.delta.api.gateway.jwt;

import com.nimbusds.jwt.JWTParser;

import java.util.Collections;
import java.util.Map;

import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.ReactiveOAuth2UserService;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2UserAuthority;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Makes the signed-in user from the login's access token, a JWT: its claims become the
 * attributes, and the raw JWT is kept for the token exchange.
 */
@Component
public class JwtOAuth2UserService implements ReactiveOAuth2UserService<OAuth2UserRequest, OAuth2User> {

    @Override
    public Mono<OAuth2User> loadUser(OAuth2UserRequest userRequest) {
        return Mono.fromCallable(() -> {
            String jwt = userRequest.getAccessToken().getTokenValue();
            Map<String, Object> claims = JWTParser.parse(jwt).getJWTClaimsSet().getClaims();
            String nameAttributeKey = userRequest.getClientRegistration().getProviderDetails()
                    .getUserInfoEndpoint().getUserNameAttributeName();
            return new JwtOAuth2User(Collections.singleton(new OAuth2UserAuthority(claims)), claims, nameAttributeKey, jwt);
        });
    }
}
