package eu.europa.ec.ecasmobile.client.exception;

/**
 * The base type for REST-related exceptions that have a not-recoverable type (immediate
 * failure).
 *
 */
public class EcasUnrecoverableRestException extends EcasRestException {


    /**
     * Only constructor, so every instance is built with both a message and a cause argument.
     */
    public EcasUnrecoverableRestException(String message, Throwable cause) {
        super(message, cause);
    }
}
