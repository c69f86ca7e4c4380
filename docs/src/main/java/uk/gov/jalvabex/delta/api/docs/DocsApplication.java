package uk.gov.jalvabex.delta.api.docs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * This module provides Swagger-UI for Delta API. It proxies swagger docs
 * from the API.
 */
@SpringBootApplication
public class DocsApplication {
  /**
   * Component scanning starts from this package, which picks up the proxy controller.
   */
  public static void main(String[] args) {
    SpringApplication.run(DocsApplication.class, args);
  }
}
