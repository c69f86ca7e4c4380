package uk.gov.jalvabex.delta.api.gateway.saml.components.util;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.time.Instant;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps a SAML 2.0 Assertion document in a successful SAML 2.0 protocol Response.
 */
@Component
public class CreateSAMLResponse implements Function<byte[], String> {

  private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";

  @Override
  public String apply(final byte[] assertion) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document assertionDocument = builder.parse(new ByteArrayInputStream(assertion));

      Document document = builder.newDocument();
      Element response = document.createElementNS(PROTOCOL_NS, "samlp:Response");
      response.setAttribute("ID", "_" + UUID.randomUUID());
      response.setAttribute("Version", "2.0");
      response.setAttribute("IssueInstant", Instant.now().toString());
      Element status = document.createElementNS(PROTOCOL_NS, "samlp:Status");
      Element statusCode = document.createElementNS(PROTOCOL_NS, "samlp:StatusCode");
      statusCode.setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");
      status.appendChild(statusCode);
      response.appendChild(status);
      response.appendChild(document.importNode(assertionDocument.getDocumentElement(), true));
      document.appendChild(response);

      StringWriter samlResponse = new StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(samlResponse));
      return samlResponse.toString();
    } catch (Exception ex) {
      throw new IllegalArgumentException("Not a SAML assertion document", ex);
    }
  }
}
