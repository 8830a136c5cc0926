package eu.europa.ec.ecasmobile.client.exception;

import android.net.Uri;

/**
 * Exception thrown if the remote app invocation callback has no registered receiver
 */
public class RemoteCallbackValidationException extends RuntimeException {

    /**
     * Constructor for {@link RemoteCallbackValidationException}
     *
     * @param callbackUrl
     */
    public RemoteCallbackValidationException(Uri callbackUrl) {
        // callbackUrl must not be null, because its toString runs while the message is built,
        // before super returns.
        super(String.format("The provided callback (%s) is not reachable. " +
                "Check your app has a scheme configured as an intent-filter.",
                callbackUrl.toString()));
    }
}
