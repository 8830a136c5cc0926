package eu.europa.ec.ecasmobile.client.exception;

/**
 * Exception thrown if the ECAS Mobile app cannot be invoked with the provided callback url
 */
public class ECASMobileAppInvocationException extends RuntimeException {

    /**
     * Constructor for {@link ECASMobileAppInvocationException}
     */
    public ECASMobileAppInvocationException() {
        // Fixed message and no cause; callers can identify this failure only by its type.
        super("Unable to invoke the ECAS Mobile app with the provided callback url.");
    }
}
