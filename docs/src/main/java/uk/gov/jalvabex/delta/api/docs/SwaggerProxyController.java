/*
 * Fetches the API's swagger definition from a configured URI on each request and returns the
 * fetched bytes as the response, so the docs always reflect the API's current definition and no
 * copy is kept here.
 */
package uk.gov.jalvabex.delta.api.docs;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.client.RestTemplate;

/**
 * Proxy to the Delta API swagger definition files.
 */
@Controller
public class SwaggerProxyController {
  @Value("${swagger.uri.json}")
  private String jsonUri;

  @Value("${swagger.uri.yaml}")
  private String yamlUri;

  @GetMapping("/swagger.json")
  public ResponseEntity<byte[]> json() {
    // A new client is built on every call, so no state is shared between requests.
    RestTemplate restTemplate = new RestTemplateBuilder().build();
    return restTemplate.getForEntity(jsonUri, byte[].class);
  }

  @GetMapping("/swagger.yaml")
  public ResponseEntity<byte[]> yaml() {
    RestTemplate restTemplate = new RestTemplateBuilder().build();
    return restTemplate.getForEntity(yamlUri, byte[].class);
  }
}
