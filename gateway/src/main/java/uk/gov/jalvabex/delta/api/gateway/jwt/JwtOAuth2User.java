package uk.gov.jalvabex.delta.api.gateway.jwt;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;

/**
 * A signed-in user that also holds the raw JWT its attributes were read from.
 */
public class JwtOAuth2User extends DefaultOAuth2User {

    private final String jwtTokenValue;

    public JwtOAuth2User(Collection<? extends GrantedAuthority> authorities, Map<String, Object> attributes,
                         String nameAttributeKey, String jwtTokenValue) {
        super(authorities, attributes, nameAttributeKey);
        this.jwtTokenValue = jwtTokenValue;
    }

    public String getJwtTokenValue() {
        return jwtTokenValue;
    }
}
