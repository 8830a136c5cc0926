package eu.europa.ec.ecasmobile.client.exception;

/**
 * Exception thrown if the ECAS Mobile APP is not installed on the device
 */
public class ECASMobileAppNotInstalledException extends RuntimeException {

    /**
     * Constructor for {@link ECASMobileAppNotInstalledException}
     */
    public ECASMobileAppNotInstalledException() {
        // Unchecked, with a fixed message, so callers are not forced to catch it.
        super("The ECAS Mobile App was not found on this device.");
    }
}
