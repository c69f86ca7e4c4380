/*
 * Decodes a token value written in either the URL-safe or the standard Base64 alphabet into raw
 * bytes, by first translating URL-safe characters and then using the standard decoder.
 */
package uk.gov.jalvabex.delta.api.gateway.saml.components.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class Base64DecodeTokenValue implements Function<String, byte[]> {

  @Override
  public byte[] apply(String tokenValue) {
    // Missing padding is accepted by the basic decoder, while any character outside the alphabet
    // makes decode throw IllegalArgumentException.
    return Base64.getDecoder().decode(asBytes(correctTokenValue(tokenValue)));
  }

  // Maps the URL-safe Base64 alphabet onto the standard one
  private static String correctTokenValue(final String tokenValue) {
    return tokenValue.replace('-', '+').replace('_', '/');
  }

  private static byte[] asBytes(final String tokenValue) {
    return tokenValue.getBytes(StandardCharsets.UTF_8);
  }
}
