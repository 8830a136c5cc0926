/*
 * Checks how ECASClient validates service tickets and requests desktop proxy tickets against a
 * local EcasServer over real HTTP. Each test obtains tickets from TestSupport.ticket, hands them
 * to the client with a Recorder, and blocks in Recorder.await until one of the four callbacks
 * fires. The tests cover the attributes returned on success, how group filters and assurance
 * levels change the answer, and which callback each kind of failure reaches.
 */
package eu.europa.ec.ecasmobile.client;

import static eu.europa.ec.ecasmobile.client.TestSupport.BASE;
import static eu.europa.ec.ecasmobile.client.TestSupport.SERVICE;
import static eu.europa.ec.ecasmobile.client.TestSupport.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import ecas.EcasServer;
import eu.europa.ec.ecasmobile.client.TestSupport.Recorder;
import eu.europa.ec.ecasmobile.client.util.ECASProperties;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tickets validated and proxy tickets requested over HTTP, against the stand-in ECAS server.
 */
@RunWith(RobolectricTestRunner.class)
public class ECASClientValidationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ECASProperties properties = new ECASProperties();
    /**
     * The client keeps this same properties object, so the setters in setUp and in the tests still
     * take effect after the client is built.
     */
    private final ECASClient client = ECASMobile.getECASMobileClient(properties);
    private EcasServer server;

    @Before
    public void setUp() throws Exception {
        // The server binds the fixed test port, so tearDown must stop it before the next test can
        // start another one.
        server = TestSupport.startServer();
        properties.setBaseUrl(BASE);
        properties.setServiceUrl(SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void validateGivesTheUsersAttributes() throws Exception {
        Recorder handler = new Recorder();
        client.validate(app, ticket("jdoe", "secret", SERVICE), handler);
        // The test expects the cas:group elements to arrive joined with commas, so jdoe's three
        // groups read as DIGIT,HR,ADMIN.
        Map<String, String> data = handler.await().data;
        assertEquals("jdoe", data.get("cas:user"));
        assertEquals("john.doe@example.org", data.get("cas:email"));
        assertEquals("DIGIT,HR,ADMIN", data.get("cas:groups"));
        assertEquals("PASSWORD_TOKEN", data.get("cas:strengths"));
        assertTrue(data.get("cas:proxyGrantingTicket").startsWith("PGT-"));
    }

    @Test
    public void groupFilterAndAssuranceLevelShapeTheAnswer() throws Exception {
        // The server keeps only the user's groups that are named in the filter: of DIGIT, HR and
        // ADMIN only HR matches, and PUBLIC matches nothing.
        properties.setGroupFilters(new HashSet<>(Arrays.asList("HR", "PUBLIC")));
        properties.setRequestFullUserDetails(false);
        properties.setRequestDesktopGrantingTicket(false);
        Recorder handler = new Recorder();
        client.validate(app, ticket("jdoe", "secret", SERVICE), Uri.parse(BASE), handler);
        Map<String, String> data = handler.await().data;
        assertEquals("HR", data.get("cas:groups"));
        assertNull(data.get("cas:email"));
        assertNull(data.get("cas:proxyGrantingTicket"));

        // LOW must pick an endpoint weak enough for the guest user, whose service URL also carries
        // its own query string.
        properties.setAssuranceLevel(ECASAssuranceLevel.LOW);
        String service = "https://other.example.org/page?x=1";
        handler = new Recorder();
        client.validate(app, ticket("guest", "guest", service), Uri.parse(service), Uri.parse(BASE), handler);
        assertEquals("guest", handler.await().data.get("cas:user"));

        // TOP must pick an endpoint stricter than guest's level, so the server answers with an
        // authenticationFailure, which reaches processValidationError.
        properties.setAssuranceLevel(ECASAssuranceLevel.TOP);
        handler = new Recorder();
        client.validate(app, ticket("guest", "guest", SERVICE), handler);
        assertTrue(handler.await().validationError);
    }

    @Test
    public void failuresReachTheirOwnCallback() throws Exception {
        String ticket = ticket("jdoe", "secret", SERVICE);
        // The server removes a ticket when it first validates it, so validating it again gives
        // INVALID_TICKET.
        client.validate(app, ticket, new Recorder());
        Recorder reused = new Recorder();
        client.validate(app, ticket, reused);
        assertTrue(reused.await().validationError);

        Recorder notFound = new Recorder();
        // Any path the server does not know gets a 404, and that status reaches
        // processConnectionError.
        client.validate(app, "ST-1", Uri.parse(BASE + "/elsewhere"), notFound);
        assertEquals(Integer.valueOf(404), notFound.await().status);

        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder unreachable = new Recorder();
        client.validate(app, "ST-1", Uri.parse("http://localhost:" + closedPort), unreachable);
        // EcasRestService wraps the IOException, so the ConnectException is the cause of the
        // reported exception.
        assertTrue(unreachable.await().exception.getCause() instanceof ConnectException);
    }

    @Test
    public void desktopProxyTicketForTheGrantingTicket() throws Exception {
        Recorder validation = new Recorder();
        client.validate(app, ticket("jdoe", "secret", SERVICE), validation);
        // This granting ticket is present only because the validation asked for the desktop
        // protocol.
        String grantingTicket = validation.await().data.get("cas:proxyGrantingTicket");

        Recorder handler = new Recorder();
        client.requestDesktopProxyTicket(grantingTicket, Uri.parse("https://desktop.example.org/"), handler);
        assertTrue(handler.await().data.get("cas:proxyTicket").startsWith("PT-"));

        Recorder unknown = new Recorder();
        // The server knows no granting ticket by this name and answers with a proxyFailure, which
        // counts as a validation error.
        client.requestDesktopProxyTicket("PGT-unknown", Uri.parse(SERVICE), Uri.parse(BASE), unknown);
        assertTrue(unknown.await().validationError);
    }
}
