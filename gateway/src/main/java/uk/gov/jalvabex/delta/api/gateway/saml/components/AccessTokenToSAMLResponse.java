/*
 * Turns an OAuth2 access token into a Base64 string by chaining four injected function beans with
 * one step between them: validate the token, take its raw value, Base64-decode it to bytes, build
 * a SAML response string from those bytes, then Base64-encode that string. Each stage's output
 * type is the next stage's input type.
 */
package uk.gov.jalvabex.delta.api.gateway.saml.components;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.core.AbstractOAuth2Token;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.stereotype.Component;

import uk.gov.jalvabex.delta.api.gateway.saml.components.util.Base64DecodeTokenValue;
import uk.gov.jalvabex.delta.api.gateway.saml.components.util.Base64EncodeSAMLResponse;
import uk.gov.jalvabex.delta.api.gateway.saml.components.util.CreateSAMLResponse;
import uk.gov.jalvabex.delta.api.gateway.saml.components.util.ValidateOAuth2AccessToken;

@Component
public class AccessTokenToSAMLResponse implements Function<OAuth2AccessToken, String> {

  @Autowired private ValidateOAuth2AccessToken validateOAuth2AccessToken;
  @Autowired private Base64DecodeTokenValue base64DecodeTokenValue;
  @Autowired private CreateSAMLResponse createSAMLResponse;
  @Autowired private Base64EncodeSAMLResponse base64EncodeSAMLResponse;

  @Override
  public String apply(OAuth2AccessToken oAuth2AccessToken) {
    // Validation runs first, so a null token or an empty value throws
    // InvalidOAuth2AccessTokenException before getTokenValue or decoding is ever reached.
    return validateOAuth2AccessToken
        .andThen(AbstractOAuth2Token::getTokenValue)
        .andThen(base64DecodeTokenValue)
        .andThen(createSAMLResponse)
        .andThen(base64EncodeSAMLResponse)
        .apply(oAuth2AccessToken);
  }
}
