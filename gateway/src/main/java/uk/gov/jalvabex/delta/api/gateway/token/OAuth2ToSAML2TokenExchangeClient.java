/*
 * Specializes the generic token exchange client for access-token-to-SAML requests by giving it the
 * client registration carried by each request.
 */
package uk.gov.jalvabex.delta.api.gateway.token;

import org.springframework.security.oauth2.client.registration.ClientRegistration;

public class OAuth2ToSAML2TokenExchangeClient extends AbstractTokenExchangeResponseClient<OAuth2ToSAML2TokenExchangeRequest> {

  @Override
  protected ClientRegistration clientRegistration(OAuth2ToSAML2TokenExchangeRequest tokenExchangeRequest) {
    return tokenExchangeRequest.getClientRegistration();
  }
}
