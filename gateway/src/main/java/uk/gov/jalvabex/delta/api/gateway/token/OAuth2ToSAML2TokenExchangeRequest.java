package uk.gov.jalvabex.delta.api.gateway.token;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.OAuth2AccessToken;

/**
 * A request for the OAuth 2.0 Token Exchange Grant, exchanging an access token for a SAML 2 token.
 */
public class OAuth2ToSAML2TokenExchangeRequest extends AbstractTokenExchangeRequest {

  public OAuth2ToSAML2TokenExchangeRequest(final ClientRegistration clientRegistration,
                                      final String audience,
                                      final OAuth2AccessToken subjectToken) {
    // The token types are fixed: an access token is always exchanged for a SAML 2 token. Callers
    // supply only the registration, audience and token.
    super(
      clientRegistration,
      audience,
      subjectToken,
      TokenExchangeTokenType.ACCESS_TOKEN,
      TokenExchangeTokenType.SAML2);
  }
}
