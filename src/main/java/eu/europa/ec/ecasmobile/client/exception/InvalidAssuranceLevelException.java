package eu.europa.ec.ecasmobile.client.exception;

/**
 * Exception thrown if the config file or supplied value for a assurance level is invalid
 *
 */
public class InvalidAssuranceLevelException extends RuntimeException {

    /**
     * Constructor for {@link InvalidAssuranceLevelException}
     *
     * @param message
     * @param cause
     */
    public InvalidAssuranceLevelException(String message, Throwable cause) {
        // Unchecked, so a bad configured level surfaces while parsing without a throws clause.
        super(message, cause);
    }

}
