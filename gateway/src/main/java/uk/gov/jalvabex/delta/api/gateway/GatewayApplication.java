package uk.gov.jalvabex.delta.api.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * This module is the gateway in front of Delta API. It swaps the signed-in user's JWT for a SAML
 * response on each routed request.
 */
@SpringBootApplication
public class GatewayApplication {
  /**
   * Component scanning starts from this package, which picks up the filter factory and its parts.
   */
  public static void main(String[] args) {
    SpringApplication.run(GatewayApplication.class, args);
  }
}
