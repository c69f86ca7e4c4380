/*
 * Holds the parameters of an OAuth 2.0 token exchange grant request: the client registration, the
 * target audience, the subject access token, and the types of the given and wanted tokens. The
 * grant type is always the token-exchange URN, and subclasses choose the two token types.
 */
package uk.gov.jalvabex.delta.api.gateway.token;

import org.springframework.security.oauth2.client.endpoint.AbstractOAuth2AuthorizationGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;

public abstract class AbstractTokenExchangeRequest extends AbstractOAuth2AuthorizationGrantRequest {

  /**
   * One shared instance is handed to the parent constructor, so getGrantType on every subclass
   * returns the token-exchange grant type.
   */
  private static final AuthorizationGrantType TOKEN_EXCHANGE_GRANT_TYPE = new AuthorizationGrantType("urn:ietf:params:oauth:grant-type:token-exchange");

  private final ClientRegistration clientRegistration;

  private final String audience;

  private final OAuth2AccessToken subjectToken;

  private final TokenExchangeTokenType subjectTokenType;

  private final TokenExchangeTokenType requestedTokenType;

  /**
   * Arguments are stored as given, with no null checks; OAuth2ToSAML2TokenExchangeRequest, for
   * example, passes ACCESS_TOKEN as the subject type and SAML2 as the requested type.
   */
  protected AbstractTokenExchangeRequest(final ClientRegistration clientRegistration,
                                         final String audience,
                                         final OAuth2AccessToken subjectToken,
                                         final TokenExchangeTokenType subjectTokenType,
                                         final TokenExchangeTokenType requestedTokenType) {
    super(TOKEN_EXCHANGE_GRANT_TYPE);
    this.clientRegistration = clientRegistration;
    this.audience = audience;
    this.subjectToken = subjectToken;
    this.subjectTokenType = subjectTokenType;
    this.requestedTokenType = requestedTokenType;
  }

  public ClientRegistration getClientRegistration() {
    return this.clientRegistration;
  }

  public String getAudience() {
    return audience;
  }

  public OAuth2AccessToken getSubjectToken() {
    return this.subjectToken;
  }

  public TokenExchangeTokenType getSubjectTokenType() {
    return subjectTokenType;
  }

  public TokenExchangeTokenType getRequestedTokenType() {
    return requestedTokenType;
  }
}
