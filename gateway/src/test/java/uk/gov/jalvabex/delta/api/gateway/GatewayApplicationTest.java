package uk.gov.jalvabex.delta.api.gateway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.mockOAuth2Login;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import uk.gov.jalvabex.delta.api.gateway.jwt.JwtOAuth2User;
import uk.gov.jalvabex.delta.api.gateway.jwt.JwtOAuth2UserService;

@SpringBootTest
@AutoConfigureWebTestClient
class GatewayApplicationTest {

  private static final HttpServer KEYCLOAK_AND_DELTA_API = start();
  private static final String REALM = "http://localhost:" + KEYCLOAK_AND_DELTA_API.getAddress().getPort() + "/realm";

  private static volatile int tokenStatus;
  private static volatile String tokenAnswer;
  private static volatile String tokenForm;
  private static volatile String forwardedAuthorization;

  @Autowired
  private WebTestClient webTestClient;
  @Autowired
  private JwtOAuth2UserService userService;
  @Autowired
  private ReactiveClientRegistrationRepository clientRegistrations;

  @DynamicPropertySource
  static void servers(DynamicPropertyRegistry registry) {
    registry.add("keycloak.realm-uri", () -> REALM);
    registry.add("delta-api.uri", () -> "http://localhost:" + KEYCLOAK_AND_DELTA_API.getAddress().getPort());
  }

  @BeforeEach
  void reset() {
    tokenForm = null;
    forwardedAuthorization = null;
  }

  @Test
  void forwardsTheExchangedAssertionInASamlResponse() {
    String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"a-1\"/>";
    tokenStatus = 200;
    tokenAnswer = "{\"access_token\":\"" + Base64.getUrlEncoder().withoutPadding()
      .encodeToString(assertion.getBytes(StandardCharsets.UTF_8)) + "\",\"token_type\":\"Bearer\",\"expires_in\":60}";

    signedIn().get().uri("/anything").exchange().expectStatus().isOk();

    assertThat(URLDecoder.decode(tokenForm, StandardCharsets.UTF_8)).contains("subject_token=the.jwt", "audience=" + REALM);
    assertThat(forwardedAuthorization).startsWith("SAML token=");
    assertThat(new String(Base64.getDecoder().decode(forwardedAuthorization.substring(11)), StandardCharsets.UTF_8))
      .contains("urn:oasis:names:tc:SAML:2.0:protocol", "Response", "ID=\"a-1\"");
  }

  @Test
  void anErrorFromTheTokenEndpointIsNotForwarded() {
    tokenStatus = 400;
    tokenAnswer = "{\"error\":\"invalid_grant\"}";

    signedIn().get().uri("/anything").exchange().expectStatus().is5xxServerError();

    assertThat(tokenForm).isNotNull();
    assertThat(forwardedAuthorization).isNull();
  }

  @Test
  void turnsTheLoginJwtIntoAJwtOAuth2User() {
    String jwt = new PlainJWT(new JWTClaimsSet.Builder().claim("preferred_username", "alice").build()).serialize();
    OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, jwt,
      Instant.now(), Instant.now().plusSeconds(60));

    assertThat(userService.loadUser(new OAuth2UserRequest(clientRegistrations.findByRegistrationId("api-gateway").block(),
      accessToken)).block()).isInstanceOfSatisfying(JwtOAuth2User.class, user -> {
        assertThat(user.getName()).isEqualTo("alice");
        assertThat(user.getJwtTokenValue()).isEqualTo(jwt);
      });
  }

  private WebTestClient signedIn() {
    return webTestClient.mutateWith(mockOAuth2Login().oauth2User(new JwtOAuth2User(
      AuthorityUtils.createAuthorityList("ROLE_USER"), Map.of("preferred_username", "alice"), "preferred_username", "the.jwt")));
  }

  private static HttpServer start() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/realm/protocol/openid-connect/token", exchange -> {
        tokenForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] body = tokenAnswer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(tokenStatus, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.createContext("/", exchange -> {
        forwardedAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
      });
      server.start();
      return server;
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
