package eu.europa.ec.ecasmobile.client;

import android.content.Context;
import android.net.Uri;

import eu.europa.ec.ecasmobile.client.util.ECASProperties;

import java.util.Map;

/**
 * A convenience class to abstract the entire workflow. The initial build version is only a very
 * simple abstraction. Basically the following steps are covered by this Client class:
 * <ul>
 * <li>
 * GIVEN: The developer requires loggedin user's data including the list of groups
 * </li>
 * <li>
 * Calls {{@link #getServiceUrl(android.content.Context)}} and redirects either to the webapp or to
 * the ECAS mobile app
 * </li>
 * <li>
 * Calls {@link #validate(Context, String, android.net.Uri, android.net.Uri, ECASClient.ECASResultCallbackHandler)}
 * on the receiving side where the ticket is supposed to be validated
 * </li>
 * <li>
 * Parses the response body and returns a Map which contains the user's information and returns it
 * to the developer via the <code>callback</code> mechanism
 * </li>
 * </ul>
 */
public interface ECASClient {

    /**
     * Getter method for retrieving a set of ECAS properties associated to the Android application
     *
     * @return a set of ECAS properties
     */
    ECASProperties getProperties();

    /**
     * Creates the url where the ECASMobile App callback will return the validation ticket.
     * This will normally be the url where the application itself will receive a web request with the
     * ticket.
     *
     * @param context the context of the calling activity.
     * @return the url where the ECASMobile App callback will return the validation ticket
     */
    @Deprecated
    Uri getServiceUrl(Context context);

    /**
     * Convenience method for launching the ECAS mobile app.
     *
     * @param context     the context of the calling activity.
     * @param callbackUri the url from where the ECAS mobile app will be called back.
     */
    void requestECASMobileAppAuthentication(Context context, Uri callbackUri);

    /**
     * Requests a desktop proxy ticket from the CAS server (using the base url from the properties
     * as the CAS URI).
     *
     * @param serviceTicket        the service ticket
     * @param serviceUri           the service url to be requested
     * @param resultCallbackHandler an implementation of {@link eu.europa.ec.ecasmobile.client.ECASClient.ECASResultCallbackHandler}
     *                             which will receive the validation response.
     */
    void requestDesktopProxyTicket(String serviceTicket, Uri serviceUri, ECASResultCallbackHandler resultCallbackHandler);

    /**
     * Requests a desktop proxy ticket from the CAS server.
     *
     * @param serviceTicket        the service ticket
     * @param serviceUri           the service url to be requested
     * @param casUri               the CAS URI that is contacted.
     * @param resultCallbackHandler an implementation of {@link eu.europa.ec.ecasmobile.client.ECASClient.ECASResultCallbackHandler}
     *                             which will receive the validation response.
     */
    void requestDesktopProxyTicket(String serviceTicket, Uri serviceUri, Uri casUri, ECASResultCallbackHandler resultCallbackHandler);

    /**
     * Launches a service ticket validation request towards the {@link ECASProperties#baseUrl}
     * service. Requested details will depend on the properties contained by the current client
     * instance.
     *
     * @param context              the context of the calling activity.
     * @param serviceTicket        the service ticket value received as a URL parameter from either the
     *                             *    ECAS server or the ECAS mobile app.
     * @param callbackHandler an implementation of {@link eu.europa.ec.ecasmobile.client.ECASClient.ECASResultCallbackHandler}
     *                             which will receive the validation response.
     */
    void validate(Context context, String serviceTicket, ECASResultCallbackHandler callbackHandler);

    /**
     * Launches a service ticket validation request towards the given CAS URI, using the service
     * url from the properties. Requested details will depend on the properties contained by the
     * current client instance.
     *
     * @param context              the context of the calling activity.
     * @param serviceTicket        the service ticket value received as a URL parameter from either the
     *                             *    ECAS server or the ECAS mobile app.
     * @param casUri               the CAS URI that is contacted.
     * @param callbackHandler an implementation of {@link eu.europa.ec.ecasmobile.client.ECASClient.ECASResultCallbackHandler}
     *                             which will receive the validation response.
     */
    void validate(Context context, String serviceTicket, Uri casUri, ECASResultCallbackHandler callbackHandler);

    /**
     * Launches a service ticket validation request towards the serviceUri service. Requested
     * details will depend on the properties contained by the current client instance.
     *
     * @param context              the context of the calling activity.
     * @param serviceTicket        the service ticket value received as a URL parameter from either the
     *                             *    ECAS server or the ECAS mobile app.
     * @param serviceUrl           the service url for which a ticket has been generated by ECAS
     * @param casUri               the CAS URI that is contacted.
     * @param resultCallbackHandler an implementation of {@link eu.europa.ec.ecasmobile.client.ECASClient.ECASResultCallbackHandler}
     *                             which will receive the validation response.
     */
    void validate(Context context, String serviceTicket, Uri serviceUrl, Uri casUri, ECASResultCallbackHandler resultCallbackHandler);

    /**
     * This interface provides all methods required for properly handling the results of a call
     * to an {@link AsyncTask} instance.
     */
    interface ECASResultCallbackHandler {

        /**
         * Callback which is invoked upon receiving successful authentication data entries.
         * This callback method receives a {@link Map<String, String>} which contains all
         * login attributes as received from the CAS server.
         *
         * @param response a map as described above.
         */
        void processData(Map<String, String> response);

        /**
         * Called for network connection errors like connection timeout, network not ready etc..
         * <br/><br>
         * Implementing classes should react according to the error received, i.e. maybe inform
         * the user that he has to check his/her network settings etc...
         *
         * @param status the status code.
         */
        void processConnectionError(int status);

        /**
         * Process general exceptions.
         *
         * @param exception the ex.
         */
        void processException(Exception exception);

        /**
         * This is invoked in case we process a response body which contains no
         * &lt;cas:authenticationSuccess&gt; or a &lt;cas:proxySuccess&gt; xml tag.
         */
        void processValidationError();
    }
}
