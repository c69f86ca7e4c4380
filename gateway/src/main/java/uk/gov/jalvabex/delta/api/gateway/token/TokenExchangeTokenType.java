/*
 * Wraps a token type name as its full token-type URN, with shared SAML 2 and access-token
 * constants used by the exchange requests.
 */
package uk.gov.jalvabex.delta.api.gateway.token;

import java.io.Serializable;

import org.springframework.util.Assert;

/**
 * Identifies tokens used in the OAuth 2.0 Token Exchange Grant.
 */
public class TokenExchangeTokenType implements Serializable {
  private static final String PREFIX = "urn:ietf:params:oauth:token-type:";
  public static final TokenExchangeTokenType SAML2 = new TokenExchangeTokenType("saml2");
  public static final TokenExchangeTokenType ACCESS_TOKEN = new TokenExchangeTokenType("access_token");

  private final String value;

  /**
   * The prefix is prepended, so "saml2" becomes "urn:ietf:params:oauth:token-type:saml2"; a null
   * or blank argument makes Assert.hasText throw IllegalArgumentException.
   */
  public TokenExchangeTokenType(final String value) {
    Assert.hasText(value, "value cannot be empty");
    this.value = PREFIX + value;
  }

  public String getValue() {
    return this.value;
  }
}
