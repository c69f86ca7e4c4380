/*
 * Base64-encodes the UTF-8 bytes of a SAML response string with the standard alphabet and returns
 * the result as a string.
 */
package uk.gov.jalvabex.delta.api.gateway.saml.components.util;

import java.util.Base64;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class Base64EncodeSAMLResponse implements Function<String, String> {

  @Override
  public String apply(final String samlResponse) {
    try {
      return new String(Base64.getEncoder().encode(samlResponse.getBytes("UTF-8")), "UTF-8");
    } catch (Exception ex) {
      // The checked encoding exception is rethrown unchecked because Function.apply declares none.
      throw new RuntimeException(ex.getMessage());
    }
  }
}
