package eu.europa.ec.ecasmobile.client.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import eu.europa.ec.ecasmobile.client.ECASClient;
import eu.europa.ec.ecasmobile.client.ECASMobile;
import eu.europa.ec.ecasmobile.client.R;
import eu.europa.ec.ecasmobile.client.util.ECASProperties;
import eu.europa.ec.ecasmobile.client.util.Logger;
import eu.europa.ec.ecasmobile.client.util.StringUtils;

/**
 * Overloaded implementation of {@link WebView} web component.
 * Handles the ticket and validates it.
 */
public class ECASWebView extends WebView {

    private static final String TAG = ECASWebView.class.getSimpleName();

    /**
     * Full login url last loaded. reloadECASProtectedResource reuses it, so a load must have set
     * it first.
     */
    private String ecasProtectedResource = null;

    public ECASWebView(Context context) {
        super(context);
    }

    public ECASWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ECASWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This method will attempt to load an ECAS protected resource in the web view, using the
     * service URL from the configuration.
     * Note:
     * MUST be called from the UI Main Thread
     *
     * @param callbackHandler
     */
    public void loadECASProtectedResource(ECASClient.ECASResultCallbackHandler callbackHandler) {

        // Goes through the same path as an explicit url, so the same null checks and setup apply.
        String configServiceUrl = ECASMobile.getECASMobileClient().getProperties().getServiceUrl();
        Uri serviceUrl = Uri.parse(configServiceUrl);
        loadECASProtectedResource(serviceUrl, callbackHandler);
    }

    /**
     * This method will attempt to reload an ECAS protected resource in the web view.
     * Note:
     * MUST be called from the UI Main Thread.
     */
    private void reloadECASProtectedResource() {

        // Only possible after a load has stored the login url.
        if (StringUtils.isEmptyOrNull(ecasProtectedResource)) {
            throw new IllegalArgumentException("Unabled to reload, no service url set");
        }

        loadUrl(this.ecasProtectedResource);
    }

    /**
     * This method will attempt to load an ECAS protected resource for the given service URL in
     * the web view.
     * Note:
     * MUST be called from the UI Main Thread
     *
     * @param serviceUrl
     * @param callbackHandler
     */
    public void loadECASProtectedResource(Uri serviceUrl, ECASClient.ECASResultCallbackHandler callbackHandler) {

        if (callbackHandler == null) {
            throw new IllegalArgumentException("CallbackHandler cannot be null");
        }

        if (serviceUrl == null) {
            throw new IllegalArgumentException("serviceUrl cannot be null");
        }


        Logger.d(TAG, "loadECASProtectedResource: %s", serviceUrl.toString());


        // A new client is created per load, holding this callback handler, the service url given
        // here and a snapshot of the configured base url.
        ECASWebViewClient ecasWebViewClient = new ECASWebViewClient(serviceUrl.toString(), callbackHandler);
        this.setWebViewClient(ecasWebViewClient);
        this.getSettings().setJavaScriptEnabled(true);

        // Reports the device's Android release and model inside a fixed browser string.
        String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + " " + Build.MODEL + ")"
                + " AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
        this.getSettings().setUserAgentString(userAgent);


        Logger.d(TAG, "User agent was set to : %s", userAgent);

        // Stored before loading so a later reload goes to the same login url.
        this.ecasProtectedResource = constructServiceUrl(serviceUrl);

        loadUrl(ecasProtectedResource);
    }

    /**
     * Constructs the full fledged service url
     *
     * @param serviceUrl
     * @return
     */
    private String constructServiceUrl(Uri serviceUrl) {
        StringBuilder builder = new StringBuilder(255);
        ECASProperties properties = ECASMobile.getECASMobileClient().getProperties();

        if (StringUtils.isEmptyOrNull(properties.getBaseUrl())) {
            throw new IllegalArgumentException("Base url parameter should not be empty or null");
        } else {
            builder.append(properties.getBaseUrl());
        }

        // Example: service "s?a=1" is encoded to "s%3Fa%3D1", giving
        // <base>/cas/login?service=s%3Fa%3D1, so the service's own query cannot leak into the
        // login url.
        builder.append("/cas/login?service=").append(Uri.encode(serviceUrl.toString()));

        Logger.d(TAG, "Constructed service url: %s", builder);

        return builder.toString();
    }

    /**
     * Overloaded implementation of a generic WebViewClient that will handle ECAS specific events.
     * Unless explicitly overridden, all standard web view properties will be preserved.
     */
    private class ECASWebViewClient extends WebViewClient {

        private final String TAG = ECASWebViewClient.class.getSimpleName();
        private String serviceUrl = null;
        private String baseUrl = null;
        private final ECASClient.ECASResultCallbackHandler callbackHandler;
        private LocalBroadcastManager localBroadcastManager;

        /**
         * Constructor for {@link ECASWebView} with a {@link eu.europa.ec.ecasmobile.client.ECASClient.ECASResultCallbackHandler} needed to get the result of the
         * onMobile validate or an error
         *
         * @param serviceUrl the service url whose ticket redirect is validated
         * @param callbackHandler
         */
        public ECASWebViewClient(String serviceUrl, ECASClient.ECASResultCallbackHandler callbackHandler) {
            super();

            if (callbackHandler == null) {
                throw new IllegalArgumentException("CallbackHandler cannot be null.");
            }

            // The base url is read once here, so later changes to the properties do not affect
            // this client.
            ECASProperties properties = ECASMobile.getECASMobileClient().getProperties();
            this.serviceUrl = serviceUrl;
            this.baseUrl = properties.getBaseUrl();

            Logger.d(TAG, "Configured webview for serviceUrl: %s", this.serviceUrl);
            this.callbackHandler = callbackHandler;
            // Page load events go out through a LocalBroadcastManager, so only receivers inside
            // this app get them.
            this.localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.d(TAG, "[START] Loading url: %s", url);
            // Fires for each page start. Listeners cannot tell which url, as the intent carries no
            // extras.
            Intent startIntent = new Intent(ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_START.getEvent());
            localBroadcastManager.sendBroadcast(startIntent);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            Logger.d(TAG, "[DONE] Finished loading: %s", url);

            Intent completedIntent = new Intent(ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_COMPLETED.getEvent());
            localBroadcastManager.sendBroadcast(completedIntent);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            Logger.d(TAG, "onReceivedSslError called");
            Logger.d(TAG, "  -> Error: %s", error.toString());

            // Any certificate error cancels the load and is never proceeded. The primary SSL error
            // code goes to the handler.
            handler.cancel();
            ECASWebViewClient.this.callbackHandler.processConnectionError(error.getPrimaryError());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.d(TAG, "onReceivedError called");
            Logger.d(TAG, "  -> Error: %s", errorCode);
            Logger.d(TAG, "  -> Description: %s", description);
            Logger.d(TAG, "  -> Failing url: %s", failingUrl);

            // Legacy error callback. It forwards the WebView error code to the result handler.
            callbackHandler.processConnectionError(errorCode);
        }

        /**
         * API 23+ form. For the main frame it makes the same handler call as the legacy one, with
         * the error code taken from WebResourceError; sub-resource failures are only logged.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.d(TAG, "onReceivedError called");
            Logger.d(TAG, "  -> Error: %s", error.getErrorCode());
            Logger.d(TAG, "  -> Description: %s", error.getDescription());
            Logger.d(TAG, "  -> Failing url: %s", request.getUrl());

            if (request.isForMainFrame()) {
                callbackHandler.processConnectionError(error.getErrorCode());
            }

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(TAG, "shouldOverrideUrlLoading (deprecated) called, url: %s", url);
            // Both overloads funnel into handleUrlOverloading, so the scheme rules apply the same
            // on every API level.
            return handleUrlOverloading(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger.d(TAG, "shouldOverrideUrlLoading (deprecated) called, url: %s", request.getUrl());
            return handleUrlOverloading(view, request.getUrl());
        }

        /**
         * Handles the url overloading
         *
         * @param view
         * @param uri
         * @return
         */
        private boolean handleUrlOverloading(WebView view, Uri uri) {

            // Returning true stops the WebView from loading uri itself; false lets it load
            // normally.
            try {
                return assertUrlOverloading(uri);
            } catch (InvalidSchemeException e) {

                // The ecas scheme gets a toast and a reload of the login url. Any other rejected
                // scheme is silently blocked.
                if (e instanceof OnMobileAuthenticationNotAllowException) {

                    Logger.i(TAG, "--> Attempting initiate onMobile from the webview, not allowed!");

                    Toast.makeText(getContext(), R.string.on_mobile_toast_message, Toast.LENGTH_LONG).show();

                    // go back to the ECAS protected resource
                    ((ECASWebView) view).reloadECASProtectedResource();
                }
                return Boolean.TRUE;
            }
        }

        /**
         * Decides whether the web view should load the given url; validates the ticket when the
         * service url is reached.
         *
         * @param uri
         * @return
         * @throws InvalidSchemeException
         */
        private boolean assertUrlOverloading(Uri uri) throws InvalidSchemeException {
            String url = uri.toString();
            // accepted schemes
            if ("http".equalsIgnoreCase(uri.getScheme()) ||
                    "https".equalsIgnoreCase(uri.getScheme())) {

                // check if there are any tickets
                if (StringUtils.isNotEmptyOrNull(url) && url.startsWith(this.serviceUrl)) {

                    String ticket = uri.getQueryParameter("ticket");
                    if (StringUtils.isEmptyOrNull(ticket)) {
                        Logger.d(TAG, " --> no ticket in query parameters");
                        // The error is reported, but false is still returned below, so the service
                        // url loads in the view.
                        callbackHandler.processValidationError();
                    } else {
                        Logger.d(TAG, " --> Ticket received");
                        ECASClient client = ECASMobile.getECASMobileClient();
                        // attempt validation
                        Logger.d(TAG, " --> Attempting ticket validation");
                        // The ticket goes to validation along with the service and base urls this
                        // client was given at construction.
                        client.validate(getContext(), ticket, Uri.parse(this.serviceUrl), Uri.parse(this.baseUrl), callbackHandler);
                        return Boolean.TRUE;
                    }
                }
                // default behavior - allow loadings all other urls
                return Boolean.FALSE;
            } else if ("ecas".equalsIgnoreCase(uri.getScheme())) {
                // this ia a specific scheme that signals an on-mobile authentication
                // process attempt
                throw new OnMobileAuthenticationNotAllowException();
            }

            // every other scheme - rejected
            throw new InvalidSchemeException();
        }
    }

    /**
     * Broadcast events sent when a page starts or finishes loading in the web view
     */
    public enum ECASPageLoadingEvent {

        /**
         * These action strings are what receivers register for with LocalBroadcastManager.
         */
        ECAS_WEBVIEW_PAGE_LOAD_START("ecas.webview.page.load.start"),
        ECAS_WEBVIEW_PAGE_LOAD_COMPLETED("ecas.webview.page.load.completed");

        String event;

        ECASPageLoadingEvent(String event) {
            this.event = event;
        }

        public String getEvent() {
            return event;
        }
    }

    /**
     * Signals an attempt to start an on-mobile authentication from the web view
     */
    private final class OnMobileAuthenticationNotAllowException extends InvalidSchemeException {
        /**
         * A subclass, so handleUrlOverloading can tell the ecas scheme apart from other rejected
         * schemes by type.
         */
        private OnMobileAuthenticationNotAllowException() {
            super();
        }
    }

    /**
     * Signals a url with a scheme the web view does not accept
     */
    private class InvalidSchemeException extends Exception {

    }
}
