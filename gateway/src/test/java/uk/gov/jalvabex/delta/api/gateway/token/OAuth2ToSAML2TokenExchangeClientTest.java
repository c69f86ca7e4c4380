package uk.gov.jalvabex.delta.api.gateway.token;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;

class OAuth2ToSAML2TokenExchangeClientTest {

  private HttpServer tokenEndpoint;
  private String answer;
  private int status;
  private String form;
  private String authorization;

  @BeforeEach
  void startTokenEndpoint() throws Exception {
    tokenEndpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    tokenEndpoint.createContext("/token", exchange -> {
      form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      authorization = exchange.getRequestHeaders().getFirst("Authorization");
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    tokenEndpoint.start();
  }

  @AfterEach
  void stopTokenEndpoint() {
    tokenEndpoint.stop(0);
  }

  @Test
  void postsTheTokenExchangeFormAndReadsTheIssuedToken() {
    status = 200;
    answer = "{\"access_token\":\"PHNhbWw-\",\"token_type\":\"Bearer\",\"expires_in\":60}";

    OAuth2AccessToken issued = new OAuth2ToSAML2TokenExchangeClient().getTokenResponse(request()).block().getAccessToken();

    assertThat(issued.getTokenValue()).isEqualTo("PHNhbWw-");
    assertThat(URLDecoder.decode(form, StandardCharsets.UTF_8).split("&")).containsExactlyInAnyOrder(
      "grant_type=urn:ietf:params:oauth:grant-type:token-exchange",
      "subject_token=the.jwt",
      "subject_token_type=urn:ietf:params:oauth:token-type:access_token",
      "requested_token_type=urn:ietf:params:oauth:token-type:saml2",
      "audience=the-audience");
    assertThat(authorization).isEqualTo("Basic " + Base64.getEncoder().encodeToString("api-gateway:secret".getBytes()));
  }

  @Test
  void anErrorAnswerBecomesOAuth2AuthorizationException() {
    status = 400;
    answer = "{\"error\":\"invalid_grant\"}";

    assertThatThrownBy(() -> new OAuth2ToSAML2TokenExchangeClient().getTokenResponse(request()).block())
      .isInstanceOfSatisfying(OAuth2AuthorizationException.class,
        ex -> assertThat(ex.getError().getErrorCode()).isEqualTo("invalid_grant"));
  }

  private OAuth2ToSAML2TokenExchangeRequest request() {
    ClientRegistration registration = ClientRegistration.withRegistrationId("api-gateway")
      .clientId("api-gateway")
      .clientSecret("secret")
      .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
      .authorizationUri("http://localhost/auth")
      .tokenUri("http://localhost:" + tokenEndpoint.getAddress().getPort() + "/token")
      .redirectUri("{baseUrl}/login/oauth2/code/{registrationId}")
      .build();
    OAuth2AccessToken jwt = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "the.jwt",
      Instant.now(), Instant.now().plusSeconds(60));
    return new OAuth2ToSAML2TokenExchangeRequest(registration, "the-audience", jwt);
  }
}
