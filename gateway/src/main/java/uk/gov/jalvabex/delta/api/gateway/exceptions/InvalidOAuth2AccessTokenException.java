/*
 * An unchecked exception that adds nothing to IllegalArgumentException.
 */
package uk.gov.jalvabex.delta.api.gateway.exceptions;

public class InvalidOAuth2AccessTokenException extends IllegalArgumentException {

}
