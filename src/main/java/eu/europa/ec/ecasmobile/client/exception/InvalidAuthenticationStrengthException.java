package eu.europa.ec.ecasmobile.client.exception;

/**
 * Exception thrown if the config file or supplied value for a authentication strength level is
 * invalid
 *
 */
public class InvalidAuthenticationStrengthException extends RuntimeException {

    /**
     * Constructor for {@link InvalidAuthenticationStrengthException}
     *
     * @param message
     * @param cause
     */
    public InvalidAuthenticationStrengthException(String message, Throwable cause) {
        // Unchecked like the assurance level exception; the cause keeps the original parse
        // failure.
        super(message, cause);
    }
}
