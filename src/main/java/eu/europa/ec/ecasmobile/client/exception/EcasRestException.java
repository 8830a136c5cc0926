package eu.europa.ec.ecasmobile.client.exception;

/**
 * The base type for REST-related exceptions.
 */
public abstract class EcasRestException extends Exception {

    /**
     * Constructor for {@link EcasRestException} with a {@link Throwable} cause
     *
     * @param cause for exception
     */
    public EcasRestException(Throwable cause) {
        // Checked and abstract, so only subclasses are thrown and callers must catch or declare
        // them.
        super(cause);
    }

    /**
     * Constructor for {@link EcasRestException} with a description message  and a cause.
     *
     * @param message of the exception
     * @param cause   of the exception
     */
    public EcasRestException(String message, Throwable cause) {
        super(message, cause);
    }
}
