package eu.europa.ec.ecasmobile.client.util;

import eu.europa.ec.ecasmobile.client.ECASAssuranceLevel;
import eu.europa.ec.ecasmobile.client.exception.InvalidAssuranceLevelException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents the ECAS configuration file
 */
public class ECASProperties {

    /**
     * Resolved through the class loader, not Android resources. Also named in the assurance level
     * error message.
     */
    private final static String ECAS_MOBILE_PROPERTIES = "res/raw/ecasmobile.xml";

    private final static String TAG = ECASProperties.class.getSimpleName();

    /**
     * Defaults are used when the configuration file omits a value or is never loaded.
     */
    private String baseUrl = "https://ecas.ec.europa.eu";
    private boolean requestFullUserDetails = Boolean.TRUE;
    private boolean requestDesktopGrantingTicket = Boolean.TRUE;

    private Set<String> filters = null;
    private ECASAssuranceLevel assurance = null;
    private String serviceUrl = null;

    /**
     * Constructor
     *
     */
    public ECASProperties() {
        // Defaults are a single "*" group filter and INTERNAL assurance. serviceUrl stays null
        // until it is set or loaded.
        filters = new HashSet<String>();
        filters.add("*");
        assurance = ECASAssuranceLevel.INTERNAL;
    }

    /**
     * Returns the ecas base url
     *
     * @return
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Overrides the base url
     *
     */
    public void setBaseUrl(String baseUrl) {
        // Whitespace-only values are rejected too, because isEmptyOrNull trims.
        if (StringUtils.isEmptyOrNull(baseUrl)) {
            throw new IllegalArgumentException("BaseUrl should not be empty or null");
        }
        this.baseUrl = baseUrl;
    }

    /**
     * returns true if full user details should requested
     *
     * @return
     */
    public boolean getRequestFullUserDetails() {
        return requestFullUserDetails;
    }

    /**
     * Overrides the request user details parameter
     *
     * @param requestFullUserDetails
     */
    public void setRequestFullUserDetails(boolean requestFullUserDetails) {
        this.requestFullUserDetails = requestFullUserDetails;
    }

    /**
     * Returns true if a desktop granting ticket should be generated
     *
     * @return
     */
    public boolean getRequestDesktopGrantingTicket() {
        return requestDesktopGrantingTicket;
    }

    /**
     * Overrides the desktop granting ticket parameter
     *
     * @param generateDesktopGrantingTicket
     */
    public void setRequestDesktopGrantingTicket(boolean generateDesktopGrantingTicket) {
        this.requestDesktopGrantingTicket = generateDesktopGrantingTicket;
    }

    /**
     * Returns a set of group filters requested by the client
     *
     * @return
     */
    public Set<String> getGroupFilters() {
        return filters;
    }

    /**
     * Sets a list of group filters supplied by the client
     *
     * @param filters
     */
    public void setGroupFilters(Set<String> filters) {
        // Stored as given, with no copy and no null check, so later changes to the caller's set
        // show here.
        this.filters = filters;
    }

    /**
     * Returns the supplied assurance level
     *
     * @return
     */
    public ECASAssuranceLevel getAssuranceLevel() {
        return assurance;
    }

    /**
     * Sets the assurance level
     *
     * @param assurance
     */
    public void setAssuranceLevel(ECASAssuranceLevel assurance) {
        this.assurance = assurance;
    }

    /**
     * Returns the service url configured in the properties
     *
     * @return
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Sets the service url
     *
     * @param serviceUrl
     */
    public void setServiceUrl(String serviceUrl) {
        // Not validated. The web view uses it as the prefix that marks a ticket callback.
        this.serviceUrl = serviceUrl;
    }

    /**
     * Loads the default configuration file 'res/raw/ecasmobile.xml'
     *
     * @throws IOException
     */
    public void loadFromRaw() throws IOException {
        loadFromRaw(ECAS_MOBILE_PROPERTIES);
    }

    /**
     * Loads a configuration file from the class path
     *
     * @param filePath
     * @throws IOException
     */
    public void loadFromRaw(String filePath) throws IOException {
        // Looks up the path on the class path. A missing resource yields null, which becomes an
        // IOException.
        InputStream inputFile = getClass().getClassLoader().getResourceAsStream(filePath);
        if (inputFile == null) {
            throw new IOException("Unable to open file from : " + filePath);
        }
        Logger.d(TAG, "We found the  properties file: %s", filePath);
        parseConfigurationFile(inputFile);
    }

    /**
     * Parses the configuration file and applies its values; the stream is closed afterwards
     *
     * @param inputFile
     * @throws IOException
     */
    private void parseConfigurationFile(InputStream inputFile) throws IOException {
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputFile);

            Element codeElement = doc.getDocumentElement();
            NodeList parameters = codeElement.getChildNodes();

            // Only direct children of the root are read. They are matched by tag, then by their
            // name attribute, and unknown names are ignored.
            for (int i = 0; i < parameters.getLength(); i++) {
                Node n = parameters.item(i);
                String nodeType = n.getNodeName();

                if ("string".equals(nodeType)) {
                    // A string or boolean element without a name attribute throws
                    // NullPointerException here, as does an empty ASSURANCE_LEVEL, SERVICE_URL or
                    // boolean element.
                    String name = n.getAttributes().getNamedItem("name").getNodeValue();
                    if ("ECAS_BASE_URL".equals(name)) {
                        // A blank base url is ignored, so the default or earlier value is kept.
                        if (n.getFirstChild() != null && !StringUtils.isEmptyOrNull(n.getFirstChild().getNodeValue())) {
                            this.baseUrl = n.getFirstChild().getNodeValue();
                        }
                    } else if ("ASSURANCE_LEVEL".equals(name)) {
                        String parameterValue = n.getFirstChild().getNodeValue();
                        try {
                            // Must match an enum constant name exactly, case included. Anything
                            // else aborts loading, and later entries are not applied.
                            this.assurance = ECASAssuranceLevel.valueOf(parameterValue);
                        } catch (IllegalArgumentException e) {
                            throw new InvalidAssuranceLevelException(String.format("Could not match assurance level [%s]. Please " +
                                    "check the config file (might be in %s)", parameterValue, ECAS_MOBILE_PROPERTIES), e);
                        }
                    } else if ("GROUP_FILTERS".equals(name)) {

                        String parameterValue = n.getFirstChild() == null ? null : n.getFirstChild().getNodeValue();
                        if (!StringUtils.isEmptyOrNull(parameterValue)) {
                            // Example: "a,b" gives {a, b} and "a" gives {a}. Parts are not
                            // trimmed, so "a, b" keeps " b". A blank value keeps the current
                            // filters.
                            if (!parameterValue.contains(",")) {
                                this.filters = new HashSet<String>(1);
                                this.filters.add(parameterValue);
                            } else {
                                String[] data = parameterValue.split(",");
                                filters = new HashSet<String>(data.length);
                                Collections.addAll(filters, data);
                            }
                        }
                    } else if ("SERVICE_URL".equals(name)) {
                        // Taken as is, with no blank check or trimming.
                        this.serviceUrl = n.getFirstChild().getNodeValue();
                    }

                } else if ("boolean".equals(nodeType)) {
                    String name = n.getAttributes().getNamedItem("name").getNodeValue();
                    String parameterValue = n.getFirstChild().getNodeValue();

                    // Only true or false, in any case, are accepted, even for names not handled
                    // below.
                    if (!("true".equalsIgnoreCase(parameterValue) || "false".equalsIgnoreCase(parameterValue))) {

                        throw new IllegalArgumentException("Expected values for <" + name + "> can only " +
                                "be: true or false");
                    }

                    boolean booleanValue = "true".equalsIgnoreCase(parameterValue);

                    if ("REQUEST_FULL_USERDETAILS".equals(name)) {
                        this.requestFullUserDetails = booleanValue;
                    } else if ("REQUEST_DGT".equals(name)) {
                        this.requestDesktopGrantingTicket = booleanValue;
                    }
                }
            }
        } catch (SAXException | ParserConfigurationException e) {
            // Malformed XML or a parser setup failure is printed and rethrown as an IOException.
            // Parsing fails before any value is applied, so all fields keep their previous values.
            e.printStackTrace();
            throw new IOException("Unable to parse configuration file", e);
        } finally {
            // Closes the stream on every path, including the exceptions thrown above.
            inputFile.close();
        }
    }
}
