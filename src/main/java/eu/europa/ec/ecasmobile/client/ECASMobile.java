package eu.europa.ec.ecasmobile.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import eu.europa.ec.ecasmobile.client.exception.ECASMobileAppInvocationException;
import eu.europa.ec.ecasmobile.client.exception.ECASMobileAppNotInstalledException;
import eu.europa.ec.ecasmobile.client.exception.RemoteCallbackValidationException;
import eu.europa.ec.ecasmobile.client.http.EcasRestService;
import eu.europa.ec.ecasmobile.client.util.ECASProperties;
import eu.europa.ec.ecasmobile.client.util.Logger;
import eu.europa.ec.ecasmobile.client.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @see ECASClient
 */
public class ECASMobile {

    private static final String TAG = ECASMobile.class.getSimpleName();

    /**
     * The private ECASMobile constructor.
     */
    private ECASMobile() {
    }

    /**
     * Getter method for the client, using default values.
     *
     * @return a fully functional {@link eu.europa.ec.ecasmobile.client.ECASClient} instance.
     */
    public static ECASClient getECASMobileClient() {
        // The no-argument client loads properties from raw resources. If loading fails, it keeps
        // the defaults.
        return new ECASMobileClient();
    }

    /**
     * Getter method for the client.
     *
     * @param ecasProperties an explicitly initialised set of properties that will govern the
     *                       application's behaviour when dealing with ECAS.
     * @return a fully functional {@link eu.europa.ec.ecasmobile.client.ECASClient} instance.
     */
    public static ECASClient getECASMobileClient(ECASProperties ecasProperties) {
        if (ecasProperties == null) {
            throw new IllegalArgumentException("Properties cannot be null");
        }
        return new ECASMobileClient(ecasProperties);
    }

    /**
     * Convenience method which checks whether the ECAS mobile app is installed or not.
     *
     * @param context the calling activity context.
     * @return TRUE if the application is installed, FALSE otherwise.
     */
    public static boolean isECASMobileAppInstalled(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        try {
            // Throws NameNotFoundException when the package is absent, which is the only way this
            // returns false.
            context.getPackageManager().getPackageInfo(ECAS_MOBILE_PACKAGE, PackageManager.GET_ACTIVITIES);
            return Boolean.TRUE;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, "Package was not found: " + e.getMessage());
            return Boolean.FALSE;
        }
    }

    /**
     * The URL which calls ECAS mobile application.
     */
    private static final String ECAS_APP_M2MAUTH = "ecas://m2mauth/?callback=%s";
    private static final String ECAS_MOBILE_PACKAGE = "eu.europa.ec.ecas";
    /**
     * Three slots: CAS base, service ticket as pgt, target service. Only the target service is
     * percent-encoded by the caller.
     */
    private static final String ECAS_PGT_TICKET = "%s/cas/proxy?pgt=%s&targetService=%s";

    // Inner classes: an ECAS mobile client implementation plus two asynctask implementations for
    // validating the service ticket and then requesting a desktop proxy granting ticket

    /**
     * A simple service ticket validation process which passes the validated user attributes to
     * the handler or reports errors to it.
     *
     */
    private static class ServiceTicketValidatorTask extends ValidatorTask {

        private final String TAG = ServiceTicketValidatorTask.class.getSimpleName();

        public ServiceTicketValidatorTask(ECASClient.ECASResultCallbackHandler handler) {
            super(handler);
        }

        /**
         * Parses the &lt;cas:authenticationSuccess&gt; response and passes its entries to the
         * {@link eu.europa.ec.ecasmobile.client.ECASClient.ECASResultCallbackHandler}, or notifies
         * it of the error that occurred.
         *
         * @param resultVo the result data object containing the HTTP response value and the
         *                 response body.
         */
        @Override
        protected void onPostExecute(ServiceTicketValidationResultVo resultVo) {
            Logger.d(TAG, "Processing result data");
            // Guards a missing result. doInBackground itself always returns a non-null object.
            if (resultVo == null) {
                handler.processException(new Exception("No result received."));
                return;
            }

            // The exception check must come first. The exception constructor leaves status at 0
            // and response null. Only 200 and 201 are parsed; every other status goes to
            // processConnectionError.
            if (resultVo.getException() != null) {
                handler.processException(resultVo.getException());
            } else if (resultVo.getStatus() == HttpURLConnection.HTTP_OK
                    || resultVo.getStatus() == HttpURLConnection.HTTP_CREATED) {

                // previous validation was successful. We should now check the response data. If
                // all entries are correct we just serve the extracted user attributes

                try {
                    // parse the raw response and extract all the new VALID entries.
                    final InputStream stream = new ByteArrayInputStream(resultVo.getResponse().getBytes("UTF-8"));
                    // The factory is not namespace-aware, so tags are matched by their literal
                    // qualified names, prefix included.
                    final org.w3c.dom.Document doc = newSecureDocumentBuilderFactory().newDocumentBuilder().parse(stream);
                    final NodeList itemList = doc.getElementsByTagName("cas:authenticationSuccess");
                    if (itemList != null && itemList.getLength() > 0) {
                        // authenticationSuccess tag found.
                        Map<String, String> map = new HashMap<String, String>();
                        // Only the first authenticationSuccess element is read.
                        final NodeList tagChildren = itemList.item(0).getChildNodes();
                        List<String> groups = new ArrayList<String>();
                        List<String> strengths = new ArrayList<String>();

                        Node n;
                        for (int i = 0; i < tagChildren.getLength(); i++) {
                            n = tagChildren.item(i);
                            Logger.d(TAG, "Processing node: %s", n.getNodeName());
                            // A repeated cas:groups or cas:strengths element replaces the list
                            // from an earlier one rather than adding to it.
                            if (n.getNodeName().equals("cas:groups")) {
                                groups = flattenNodeList(n.getChildNodes());
                            } else if (n.getNodeName().equals("cas:strengths")) {
                                strengths = flattenNodeList(n.getChildNodes());
                            } else if ("cas:authenticationFactors".equals(n.getNodeName())
                                    || "#text".equals(n.getNodeName())) {
                                Logger.d(TAG, "Ignoring node: %s", n.getNodeName());
                            } else {
                                // Keys are qualified element names. If a name repeats, the last
                                // text content wins.
                                map.put(n.getNodeName(), n.getTextContent());
                            }
                        }
                        // Empty lists leave the key out of the map, so callers cannot rely on
                        // "cas:groups" or "cas:strengths" being present.
                        if (!groups.isEmpty()) {
                            map.put("cas:groups", StringUtils.join(groups));
                        }
                        if (!strengths.isEmpty()) {
                            map.put("cas:strengths", StringUtils.join(strengths));
                        }

                        handler.processData(map);
                        return;
                    }
                    // A well-formed body without authenticationSuccess ends here. An
                    // authenticationFailure response is one such body.
                    handler.processValidationError();
                    return;
                } catch (Exception e) {
                    // Covers parse failures and any runtime error while reading the body.
                    handler.processException(e);
                    return;
                }
            } else {
                handler.processConnectionError(resultVo.getStatus());
                return;
            }
        }

        /**
         * Convenience method which flattens a {@link NodeList} to a {@link List} of {@link String}s.
         * <pre>
         * <block>
         *     <tag>a</tag>
         *     <tag>b</tag>
         *     <tag>c</tag>
         * </block>
         * </pre>
         * <p/>
         * is converted to a list of strings containing [a, b, c]
         *
         * @param nodeList the original list of nodes
         * @return a list of strings.
         */
        private List<String> flattenNodeList(NodeList nodeList) {
            List<String> list = new ArrayList<String>();
            // Walks every child node, not just elements. Entries whose text content is empty or
            // null are skipped.
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (StringUtils.isNotEmptyOrNull(nodeList.item(i).getTextContent())) {
                    list.add(nodeList.item(i).getTextContent());
                }
            }
            return list;
        }
    }

    /**
     * A simple desktop proxy ticket request process which passes the received ticket data to the
     * handler or reports errors to it.
     *
     */
    private static class DesktopProxyTicketRequestorTask extends ValidatorTask {
        private final String TAG = DesktopProxyTicketRequestorTask.class.getSimpleName();


        public DesktopProxyTicketRequestorTask(ECASClient.ECASResultCallbackHandler handler) {
            super(handler);
        }

        /**
         * Parses the &lt;cas:proxySuccess&gt; response and passes its entries to the handler, or
         * notifies it of the error that occurred.
         *
         * @param resultVo the result data object containing the HTTP response value and the
         *                 response body.
         */
        @Override
        protected void onPostExecute(ServiceTicketValidationResultVo resultVo) {
            Logger.d(TAG, "Processing result data");
            if (resultVo == null) {
                handler.processException(new Exception("No result received."));
                return;
            }
            if (resultVo.getException() != null) {
                handler.processException(resultVo.getException());
                return;
            }

            // NON NULL HERE !!!

            switch (resultVo.getStatus()) {
                // 200 and 201 share the parse path. All other statuses fall to default.
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    // everything seems to be good so far, let's validate
                    try {
                        // parse the raw response and extract all the new VALID entries.
                        final InputStream stream = new ByteArrayInputStream(resultVo.getResponse().getBytes("UTF-8"));
                        final org.w3c.dom.Document doc = newSecureDocumentBuilderFactory().newDocumentBuilder().parse(stream);
                        final NodeList itemList = doc.getElementsByTagName("cas:proxySuccess");
                        if (itemList != null && itemList.getLength() > 0) {
                            // proxySuccess tag found.
                            Map<String, String> map = new HashMap<String, String>();

                            // Only the first proxySuccess element is read. Every non-text child
                            // becomes an entry keyed by its qualified name.
                            final NodeList tagChildren = itemList.item(0).getChildNodes();
                            Node n;
                            for (int i = 0; i < tagChildren.getLength(); i++) {
                                n = tagChildren.item(i);
                                Logger.d(TAG, "Processing node: %s", n.getNodeName());
                                if ("#text".equals(n.getNodeName())) {
                                    Logger.d(TAG, "Ignoring node: %s", n.getNodeName());
                                } else {
                                    map.put(n.getNodeName(), n.getTextContent());
                                }
                            }
                            handler.processData(map);
                            return;
                        }
                        // PROXY TICKET VALIDATION FAILED.
                        handler.processValidationError();
                        return;
                    } catch (Exception e) {
                        handler.processException(e);
                        return;
                    }
                default:
                    // the connection returned with error codes
                    handler.processConnectionError(resultVo.getStatus());
                    return;
            }
        }
    }

    /**
     * Base class for the validator task inner classes.
     *
     */
    private static abstract class ValidatorTask extends AsyncTask<String, Void, ServiceTicketValidationResultVo> {

        private final String TAG = ServiceTicketValidatorTask.class.getSimpleName();
        final ECASClient.ECASResultCallbackHandler handler;

        /**
         * All payloads should have a valid {@link ECASClient.ECASResultCallbackHandler} which is invoked in
         * {@link #onPostExecute(ServiceTicketValidationResultVo)}.
         *
         * @param handler a valid {@link ECASClient.ECASResultCallbackHandler} object
         */
        public ValidatorTask(ECASClient.ECASResultCallbackHandler handler) {
            Logger.d(TAG, "Creating new instance");
            // Rejecting null here lets onPostExecute call the handler without further checks.
            if (handler == null) {
                throw new IllegalArgumentException("Handler cannot be null.");
            }
            this.handler = handler;
        }

        /**
         * Creates a parser factory that refuses DTDs, so that no external entities of a
         * response get resolved.
         *
         * @return a configured {@link DocumentBuilderFactory}
         */
        static DocumentBuilderFactory newSecureDocumentBuilderFactory() {
            // A new factory is built for each parse.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Some parsers do not support this feature and throw. Parsing then goes ahead with
                // only entity expansion turned off.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                Logger.d(ECASMobile.TAG, "Could not disallow doctype declarations: " + e.getMessage());
            }
            factory.setExpandEntityReferences(false);
            return factory;
        }

        @Override
        protected ServiceTicketValidationResultVo doInBackground(String... params) {
            // Expects exactly one non-empty URL. This exception is thrown on the worker thread and
            // never reaches the handler.
            if (params == null || params.length != 1 || StringUtils.isEmptyOrNull(params[0])) {
                throw new IllegalArgumentException("Expected exactly one parameter when " +
                        "executing the ValidatorTask.doInBackground method.");
            }

            final String api = params[0];
            Logger.d(TAG, "Performing background task, api: %s", api);

            final EcasRestService client = new EcasRestService();
            ServiceTicketValidationResultVo result;
            try {
                EcasRestService.HttpResult httpResult = client.get(new URL(api));
                Logger.d(TAG, "Received result: %s",  httpResult);
                result = new ServiceTicketValidationResultVo(httpResult.getStatusCode(), httpResult.getBody());
            } catch (Exception e) {
                Logger.e(TAG, e);
                result = new ServiceTicketValidationResultVo(e);
            }
            return result;
        }
    }

    /**
     * The specific ECASMobile implementation.
     *
     */
    private static class ECASMobileClient implements ECASClient {
        private final String TAG = ECASMobileClient.class.getSimpleName();
        private ECASProperties properties = null;

        /**
         * Default constructor initializes the object with default invocation parameters for the
         * ECASMobile applet.
         * <p/>
         * Loads the values via {@link ECASProperties#loadFromRaw()}. If something goes wrong while
         * reading the values, the defaults of a new {@link eu.europa.ec.ecasmobile.client.util.ECASProperties}
         * instance are kept.
         */
        public ECASMobileClient() {
            properties = new ECASProperties();
            try {
                // Only IOException is caught. Properties are dumped only after a successful load.
                properties.loadFromRaw();
                dumpProperties();
            } catch (IOException e) {
                Logger.e(TAG, e);
            }
        }

        /**
         * Constructor initializes the client with a new set of properties.
         *
         * @param properties the new properties
         */
        public ECASMobileClient(ECASProperties properties) {
            // No null check here. The public factory method rejects null before this constructor
            // runs.
            this.properties = properties;
            dumpProperties();
        }

        /**
         * Dumps all properties to the debug log.
         */
        private void dumpProperties() {
            Logger.d(TAG, "* Base url                    : %s", properties.getBaseUrl());
            Logger.d(TAG, "* Request full user details   : %s", String.valueOf(properties.getRequestFullUserDetails()));
            Logger.d(TAG, "* Request desktop proxy ticket: %s", String.valueOf(properties.getRequestDesktopGrantingTicket()));
            Logger.d(TAG, "* Assurance level set to      : %s",
                    properties.getAssuranceLevel() != null ? properties.getAssuranceLevel().name() : "NOT SET");
            Logger.d(TAG, "* Service validation          : %s",
                    properties.getAssuranceLevel() != null ? properties.getAssuranceLevel().getValidationUrl() : "unknown");
            Logger.d(TAG, "* Setting group filters to    : ");
            // Group filters may be null; nothing is listed then.
            if (getProperties().getGroupFilters() != null) {
                for (String filter : getProperties().getGroupFilters()) {
                    Logger.d(TAG, "  - %s", filter);
                }
            }
        }

        @Override
        public ECASProperties getProperties() {
            return properties;
        }

        @Override
        @Deprecated
        public Uri getServiceUrl(Context context) {

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = context.getApplicationInfo();
            // Both the application label and the configured service URL are percent-encoded. When
            // no ApplicationInfo exists, the label is "(unknown)".
            return Uri.parse(String.format("https://localhost/android/%s?callback=%s", Uri.encode((String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)")),
                    Uri.encode(getProperties().getServiceUrl())));
        }

        @Override
        public void requestECASMobileAppAuthentication(Context context, Uri callbackUri) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (callbackUri == null) {
                throw new IllegalArgumentException("CallbackUri cannot be null.");
            }
            // Checked before any URI work, so a missing app produces its own exception.
            if (!ECASMobile.isECASMobileAppInstalled(context)) {
                throw new ECASMobileAppNotInstalledException();
            }

            PackageManager pm = context.getPackageManager();
            Intent i = new Intent(Intent.ACTION_VIEW, callbackUri);
            // The callback must resolve to some activity; otherwise the ECAS app could not return
            // to it.
            ResolveInfo ri = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri == null) {
                // the URI is specified badly so we don't know what to do with it
                Logger.d(TAG, "It seems that the url (" + callbackUri.toString() + " cannot be called remotely");
                throw new RemoteCallbackValidationException(callbackUri);
            }

            String prepared = constructECASMobileCallbackUrl(callbackUri);

            Logger.d(TAG, "Attempting to open: %s", prepared);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(prepared));
            ri = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri == null || ri.activityInfo == null || !ri.activityInfo.packageName.equalsIgnoreCase(ECAS_MOBILE_PACKAGE)) {
                throw new ECASMobileAppInvocationException();
            }

            // allows starting the activity from a non-activity context
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // start the new intent
            context.startActivity(i);
        }

        @Override
        public void requestDesktopProxyTicket(String serviceTicket, Uri serviceUri, ECASResultCallbackHandler resultCallbackHandler) {
            // The properties' base URL serves as the CAS URI.
            requestDesktopProxyTicket(serviceTicket, serviceUri, Uri.parse(properties.getBaseUrl()), resultCallbackHandler);
        }

        @Override
        public void requestDesktopProxyTicket(String serviceTicket, Uri serviceUri, Uri casUri, ECASResultCallbackHandler resultCallbackHandler) {
            // A null handler is rejected by the task constructor.
            final ValidatorTask task = new DesktopProxyTicketRequestorTask(resultCallbackHandler);
            // The URL is built before execute, so invalid arguments throw on the calling thread
            // and never reach the handler.
            task.execute(constructDesktopTicketServiceUrl(casUri, serviceTicket, serviceUri));
        }

        @Override
        public void validate(Context context, String serviceTicket, Uri casUri, ECASResultCallbackHandler resultCallbackHandler) {
            // The service URL comes from the properties.
            validate(context, serviceTicket, Uri.parse(getProperties().getServiceUrl()), casUri, resultCallbackHandler);
        }

        @Override
        public void validate(Context context, String serviceTicket, ECASResultCallbackHandler resultCallbackHandler) {
            // The properties' base URL serves as the CAS URI.
            validate(context, serviceTicket, Uri.parse(getProperties().getBaseUrl()), resultCallbackHandler);
        }

        @Override
        public void validate(Context context, String serviceTicket, Uri serviceUri, Uri casUri, ECASResultCallbackHandler resultCallbackHandler) {
            // Checked before the task is created, so a null handler fails even when the URL
            // arguments are also invalid.
            if (resultCallbackHandler == null) {
                throw new IllegalArgumentException("Handler cannot be null.");
            }

            // first execute the ST validation
            final ServiceTicketValidatorTask stTask = new ServiceTicketValidatorTask(resultCallbackHandler);
            // AsyncTask.execute must run on the main thread. The handler is then called on that
            // thread from onPostExecute.
            stTask.execute(constructValidationUrl(casUri, serviceTicket, serviceUri));
        }

        /**
         * Convenience method which constructs the ECAS CAS URL which will be used for a particular
         * request. This will construct the right Url based on the current properties.
         *
         * @param casUri        the CAS URI that is contacted. Must not be null.
         * @param serviceTicket the value of the ticket that needs to be validated. Must not be null.
         * @param serviceUri    the value of the actual service URL which will be validated. Must not
         *                      be null.
         * @return a CAS service url formed using the specified parameters.
         */
        private String constructValidationUrl(Uri casUri, String serviceTicket, Uri serviceUri) {

            if (casUri == null) {
                throw new IllegalArgumentException("EcasEnvironment cannot be null.");
            }
            if (StringUtils.isEmptyOrNull(serviceTicket)) {
                throw new IllegalArgumentException("Ticket cannot be null");
            }
            if (serviceUri == null) {
                throw new IllegalArgumentException("ServiceUrl cannot be null");
            }

            // 255 is only an initial capacity; longer URLs still build.
            StringBuilder sb = new StringBuilder(255);
            sb.append(casUri.toString());
            sb.append("/");

            // With no level set, the strictValidate path is used. Example: casUri "c", level LOW,
            // service "s", ticket "t", full details on gives
            // "c/cas/laxValidate?service=s&ticket=t&userDetails=true".
            if (properties.getAssuranceLevel() == null) {
                // start with a default CAS link
                sb.append(ECASAssuranceLevel.INTERNAL.getValidationUrl());
            } else {
                sb.append(properties.getAssuranceLevel().getValidationUrl());
            }

            // build service validation parameters
            sb.append(String.format("?service=%s", Uri.encode(serviceUri.toString())));
            // The service is encoded whole, so its own query characters stay inside the service
            // parameter.
            sb.append(String.format("&ticket=%s", Uri.encode(serviceTicket)));

            if (properties.getRequestFullUserDetails()) {
                sb.append("&userDetails=true");
            }
            if (properties.getRequestDesktopGrantingTicket()) {
                sb.append("&proxyGrantingProtocol=DESKTOP");
            }
            if (properties.getGroupFilters() != null && properties.getGroupFilters().size() > 0) {
                // The initial capacity assumes about 7 characters per filter.
                StringBuilder filterBuilder = new StringBuilder(properties.getGroupFilters().size() * 7);
                for (String filter : properties.getGroupFilters()) {
                    // A comma goes before every filter after the first. Each filter is encoded
                    // separately, so a comma inside a filter becomes %2C while separators stay
                    // literal. An empty first filter leaves the builder empty, so ["", "a"] yields
                    // "a".
                    if (!"".equalsIgnoreCase(filterBuilder.toString())) {
                        filterBuilder.append(",");
                    }
                    filterBuilder.append(Uri.encode(filter));
                }
                sb.append("&groups=");
                sb.append(filterBuilder);
            }

            return sb.toString();
        }

        /**
         * Constructs the CAS url which can be used to request a Desktop grant ticket.
         *
         * @param casUri        reference to the current CAS Uri. Must not be NULL.
         * @param serviceTicket the service ticket obtained from CAS. Must not be NULL.
         * @param serviceUri    the service Uri. Must not be NULL.
         * @return a valid CAS URL using all the input parameters.
         */
        private String constructDesktopTicketServiceUrl(Uri casUri, String serviceTicket, Uri serviceUri) {
            if (casUri == null) {
                throw new IllegalArgumentException("EcasEnvironment cannot be null.");
            }
            if (StringUtils.isEmptyOrNull(serviceTicket)) {
                throw new IllegalArgumentException("Ticket cannot be null");
            }
            if (serviceUri == null) {
                throw new IllegalArgumentException("ServiceUrl cannot be null");
            }
            // Only the service URI is percent-encoded; the ticket is inserted as given.
            return String.format(ECAS_PGT_TICKET, casUri.toString(), serviceTicket,
                    Uri.encode(serviceUri.toString()));
        }

        /**
         * Convenience method that formats a URL to be fed to the ECASMobile application (the ECAS URL).
         *
         * @param url the url containing the current service callback url. Must not be NULL.
         * @return a new {@link String} containing the properly formatted URL.
         */
        private String constructECASMobileCallbackUrl(Uri url) {
            if (url == null) {
                throw new IllegalArgumentException("Url cannot be null.");
            }
            return String.format(ECAS_APP_M2MAUTH, Uri.encode(url.toString()));
        }
    }

    /**
     * A VO that is used to hold the http status code and the raw http response body
     *
     */
    private static class ServiceTicketValidationResultVo {

        /**
         * Either status and response are set, or only the exception is. In the exception case,
         * status stays 0 and response stays null.
         */
        private String response;
        private Exception exception;
        private int status;

        public ServiceTicketValidationResultVo(int status, String response) {
            this.status = status;
            this.response = response;
        }

        public ServiceTicketValidationResultVo(Exception exception) {
            this.exception = exception;
        }

        public String getResponse() {
            return response;
        }

        public Exception getException() {
            return exception;
        }

        public int getStatus() {
            return status;
        }
    }
}
