package uk.gov.jalvabex.delta.api.gateway.token;

import org.springframework.http.MediaType;
import org.springframework.security.oauth2.client.endpoint.ReactiveOAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.core.web.reactive.function.OAuth2BodyExtractors;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Posts an OAuth 2.0 Token Exchange grant to the token endpoint of the request's client
 * registration, authenticating the client with HTTP Basic. An OAuth2 error answer ends as
 * OAuth2AuthorizationException.
 */
public abstract class AbstractTokenExchangeResponseClient<T extends AbstractTokenExchangeRequest>
    implements ReactiveOAuth2AccessTokenResponseClient<T> {

  private final WebClient webClient = WebClient.create();

  @Override
  public Mono<OAuth2AccessTokenResponse> getTokenResponse(T request) {
    ClientRegistration registration = clientRegistration(request);
    return webClient.post()
      .uri(registration.getProviderDetails().getTokenUri())
      .accept(MediaType.APPLICATION_JSON)
      .headers(headers -> headers.setBasicAuth(registration.getClientId(), registration.getClientSecret()))
      .body(BodyInserters.fromFormData(OAuth2ParameterNames.GRANT_TYPE, request.getGrantType().getValue())
        .with("subject_token", request.getSubjectToken().getTokenValue())
        .with("subject_token_type", request.getSubjectTokenType().getValue())
        .with("requested_token_type", request.getRequestedTokenType().getValue())
        .with("audience", request.getAudience()))
      .exchangeToMono(response -> response.body(OAuth2BodyExtractors.oauth2AccessTokenResponse()));
  }

  /**
   * The registration whose token endpoint and client credentials are used for this request.
   */
  protected abstract ClientRegistration clientRegistration(T request);
}
