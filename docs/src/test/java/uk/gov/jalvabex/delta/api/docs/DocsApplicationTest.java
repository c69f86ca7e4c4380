package uk.gov.jalvabex.delta.api.docs;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DocsApplicationTest {

  private static final HttpServer DELTA_API = start();

  @Autowired
  private TestRestTemplate restTemplate;

  @DynamicPropertySource
  static void deltaApi(DynamicPropertyRegistry registry) {
    String api = "http://localhost:" + DELTA_API.getAddress().getPort();
    registry.add("swagger.uri.json", () -> api + "/swagger.json");
    registry.add("swagger.uri.yaml", () -> api + "/swagger.yaml");
  }

  @Test
  void proxiesBothSwaggerFilesByteForByte() {
    assertThat(restTemplate.getForObject("/swagger.json", byte[].class)).isEqualTo(file("/swagger.json"));
    assertThat(restTemplate.getForObject("/swagger.yaml", byte[].class)).isEqualTo(file("/swagger.yaml"));
  }

  @Test
  void servesSwaggerUiWiredToTheProxiedJson() {
    assertThat(restTemplate.getForObject("/", String.class)).contains("SwaggerUIBundle({url: \"/swagger.json\"");
    assertThat(restTemplate.getForEntity("/webjars/swagger-ui/5.17.14/swagger-ui-bundle.js", byte[].class).getStatusCode())
      .isEqualTo(HttpStatus.OK);
  }

  private static byte[] file(String path) {
    return ("title: Δelta " + path).getBytes(StandardCharsets.UTF_8);
  }

  private static HttpServer start() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", exchange -> {
        byte[] body = file(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.start();
      return server;
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
