package uk.gov.jalvabex.delta.api.gateway.saml.components;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.w3c.dom.Element;

import uk.gov.jalvabex.delta.api.gateway.exceptions.InvalidOAuth2AccessTokenException;

@SpringJUnitConfig
class AccessTokenToSAMLResponseTest {

  private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";

  @Configuration
  @ComponentScan
  static class SamlComponents {
  }

  @Autowired
  private AccessTokenToSAMLResponse toSAMLResponse;

  @Test
  void wrapsTheExchangedAssertionInASuccessfulResponse() throws Exception {
    String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"a-1\"/>";

    String encoded = toSAMLResponse.apply(token(Base64.getUrlEncoder().withoutPadding()
      .encodeToString(assertion.getBytes(StandardCharsets.UTF_8))));

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element response = factory.newDocumentBuilder()
      .parse(new ByteArrayInputStream(Base64.getDecoder().decode(encoded))).getDocumentElement();
    assertThat(response.getNamespaceURI()).isEqualTo(PROTOCOL);
    assertThat(response.getLocalName()).isEqualTo("Response");
    assertThat(response.getAttribute("Version")).isEqualTo("2.0");
    assertThat(((Element) response.getElementsByTagNameNS(PROTOCOL, "StatusCode").item(0)).getAttribute("Value"))
      .isEqualTo("urn:oasis:names:tc:SAML:2.0:status:Success");
    assertThat(((Element) response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0))
      .getAttribute("ID")).isEqualTo("a-1");
  }

  @Test
  void rejectsAnEmptyTokenAndATokenThatIsNotXml() {
    OAuth2AccessToken empty = mock(OAuth2AccessToken.class);
    given(empty.getTokenValue()).willReturn("");

    assertThatThrownBy(() -> toSAMLResponse.apply(empty)).isInstanceOf(InvalidOAuth2AccessTokenException.class);
    assertThatThrownBy(() -> toSAMLResponse.apply(token("bm90IHhtbA")))
      .isExactlyInstanceOf(IllegalArgumentException.class);
  }

  private static OAuth2AccessToken token(String value) {
    return new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, value, Instant.now(), Instant.now().plusSeconds(60));
  }
}
