// Stand-in for Keycloak's realm "delta" at http://localhost:8180/auth/realms/delta: a sign-in form
// that issues one-time codes, and a token endpoint that gives HS256 JWTs for codes and SAML 2.0
// assertions for its own JWTs (token exchange). Not Keycloak: run `java stubs/Keycloak.java`.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Keycloak {

    static final String REALM = "http://localhost:8180/auth/realms/delta";
    static final String SAML2 = "urn:ietf:params:oauth:token-type:saml2";
    static final byte[] KEY = new byte[32];
    static final Map<String, String> CODES = new ConcurrentHashMap<>();

    static {
        new SecureRandom().nextBytes(KEY);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8180), 0);
        server.createContext("/auth/realms/delta/protocol/openid-connect/auth", Keycloak::auth);
        server.createContext("/auth/realms/delta/protocol/openid-connect/token", Keycloak::token);
        server.start();
        System.out.println("Keycloak stand-in at " + REALM);
    }

    static void auth(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String name = params.getOrDefault("username", "").trim();
            if (!name.isEmpty()) {
                String code = UUID.randomUUID().toString();
                CODES.put(code, name);
                String redirect = params.get("redirect_uri");
                exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                        + "code=" + code + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8));
                send(exchange, 302, "text/plain", "");
                return;
            }
            params.put("message", "Please type a user name.");
        }
        send(exchange, 200, "text/html", "<html><body><h1>Sign in to delta</h1><p>" + xml(params.getOrDefault("message", ""))
                + "</p><form method=\"post\"><input type=\"hidden\" name=\"state\" value=\"" + xml(params.getOrDefault("state", ""))
                + "\"><input type=\"hidden\" name=\"redirect_uri\" value=\"" + xml(params.getOrDefault("redirect_uri", ""))
                + "\"><input name=\"username\" autofocus><button>Sign in</button></form></body></html>");
    }

    static void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"api-gateway:<client-secret>".equals(client(exchange.getRequestHeaders().getFirst("Authorization")))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String grant = params.getOrDefault("grant_type", "");
        if ("authorization_code".equals(grant)) {
            String name = CODES.remove(params.getOrDefault("code", ""));
            if (name == null) {
                send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            long now = Instant.now().getEpochSecond();
            String claims = "{\"sub\":\"" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))
                    + "\",\"preferred_username\":\"" + json(name) + "\",\"iss\":\"" + REALM + "\",\"iat\":" + now + ",\"exp\":" + (now + 300) + "}";
            String jwt = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64(claims.getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, "application/json", "{\"access_token\":\"" + jwt + "." + base64(sign(jwt))
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":300}");
        } else if ("urn:ietf:params:oauth:grant-type:token-exchange".equals(grant) && SAML2.equals(params.get("requested_token_type"))) {
            String name = verifiedUserName(params.getOrDefault("subject_token", ""));
            if (name == null) {
                send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            String now = Instant.now().toString();
            String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID()
                    + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + REALM + "</saml:Issuer><saml:Subject><saml:NameID>"
                    + xml(name) + "</saml:NameID></saml:Subject><saml:Conditions><saml:AudienceRestriction><saml:Audience>"
                    + xml(params.getOrDefault("audience", "")) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                    + "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                    + "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified</saml:AuthnContextClassRef></saml:AuthnContext>"
                    + "</saml:AuthnStatement></saml:Assertion>";
            send(exchange, 200, "application/json", "{\"access_token\":\"" + base64(assertion.getBytes(StandardCharsets.UTF_8))
                    + "\",\"issued_token_type\":\"" + SAML2 + "\",\"token_type\":\"Bearer\",\"expires_in\":60}");
        } else {
            send(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
        }
    }

    /** The preferred_username of a JWT this stand-in signed and that has not expired, else null. */
    static String verifiedUserName(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher exp = Pattern.compile("\"exp\":(\\d+)").matcher(claims);
            Matcher name = Pattern.compile("\"preferred_username\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(claims);
            if (!exp.find() || Long.parseLong(exp.group(1)) <= Instant.now().getEpochSecond() || !name.find()) {
                return null;
            }
            return name.group(1).replaceAll("\\\\(.)", "$1");
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** "id:secret" of an HTTP Basic header, each part form-decoded as OAuth 2.0 asks. */
    static String client(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String[] idSecret = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            return URLDecoder.decode(idSecret[0], StandardCharsets.UTF_8) + ":" + URLDecoder.decode(idSecret[1], StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    static byte[] sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
