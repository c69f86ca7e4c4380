/*
 * Guards the start of the token pipeline by passing an access token through unchanged when it has
 * a non-empty value, and throwing otherwise.
 */
package uk.gov.jalvabex.delta.api.gateway.saml.components.util;

import com.google.common.base.Strings;

import java.util.function.Function;

import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.stereotype.Component;

import uk.gov.jalvabex.delta.api.gateway.exceptions.InvalidOAuth2AccessTokenException;

@Component
public class ValidateOAuth2AccessToken implements Function<OAuth2AccessToken, OAuth2AccessToken> {

  @Override
  public OAuth2AccessToken apply(OAuth2AccessToken oAuth2AccessToken) {
    // Strings.isNullOrEmpty treats a whitespace-only value as present, so a value of "  " passes
    // this check.
    if (oAuth2AccessToken == null || Strings.isNullOrEmpty(oAuth2AccessToken.getTokenValue())) {
      throw new InvalidOAuth2AccessTokenException();
    }
    return oAuth2AccessToken;
  }
}
