/*
 * Drives the Cordova plugin through CordovaHostActivity, sending each action with a JSON array of
 * arguments and waiting for the PluginResult that the overridden web view captures by callback id.
 * The ECAS server runs for every test, and tickets come from TestSupport.ticket. The
 * authentication test also drives the overlay's WebViewClient by hand, because Robolectric's
 * WebView loads no page. Results are compared by status ordinal and by the JSON of their message.
 */
package eu.europa.ec.ecasmobile.client.cordova.plugin;

import static eu.europa.ec.ecasmobile.client.TestSupport.BASE;
import static eu.europa.ec.ecasmobile.client.TestSupport.SERVICE;
import static eu.europa.ec.ecasmobile.client.TestSupport.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import ecas.EcasServer;
import eu.europa.ec.ecasmobile.client.R;
import eu.europa.ec.ecasmobile.client.TestSupport;
import eu.europa.ec.ecasmobile.client.view.ECASWebView;

import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each action sent through Cordova's PluginManager, as a Cordova app's JavaScript does, and
 * answered where Cordova's web view receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ECASMobilePluginTest {

    /**
     * PluginResult.getStatus returns the ordinal, so the expected statuses are kept in the same
     * form.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private CordovaHostActivity activity;
    private EcasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        ActivityController<CordovaHostActivity> controller = Robolectric.buildActivity(CordovaHostActivity.class);
        // The theme is set on the activity before setup runs onCreate, so it is in place when the
        // views are built.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        activity = controller.setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Cordova passes the arguments as a JSON array string, so each value becomes one element, in
     * order.
     */
    private static String args(String... values) {
        return new JSONArray(Arrays.asList(values)).toString();
    }

    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    @Test
    public void isECASMobileAppInstalled() throws Exception {
        // The plugin reports a missing app as an ERROR result rather than OK with false.
        assertEquals(ERROR, activity.call("isECASMobileAppInstalled", "[]").getStatus());
        TestSupport.installEcasApp(activity);
        assertEquals(OK, activity.call("isECASMobileAppInstalled", "[]").getStatus());
    }

    @Test
    public void requestECASAuthenticationLogsInInTheOverlay() throws Exception {
        // send returns before any answer, and the idle lets the plugin's main-thread work add the
        // overlay.
        String callbackId = activity.send("requestECASAuthentication", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = activity.findViewById(R.id.ecas_webview_container);
        // The overlay is attached directly under the activity's content view, above the Cordova
        // page.
        assertSame(activity.findViewById(android.R.id.content), overlay.getParent());
        ECASWebView webView = activity.findViewById(R.id.webView);
        String login = shadowOf(webView).getLastLoadedUrl();
        assertEquals(BASE + "/cas/login?service=" + Uri.encode(SERVICE), login);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        View wait = activity.findViewById(R.id.waitContainer);
        // The wait view follows the page events: it shows when a page starts loading and hides
        // when it finishes.
        client.onPageStarted(webView, login, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, wait.getVisibility());
        client.onPageFinished(webView, login);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, wait.getVisibility());

        // Handing the ticket redirect to the client finishes the login: the answer carries the
        // user's data and the overlay is removed.
        client.shouldOverrideUrlLoading(webView, TestSupport.login(login, "jdoe", "secret"));
        PluginResult answer = activity.answer(callbackId);
        assertEquals(OK, answer.getStatus());
        assertEquals("jdoe", json(answer).getJSONObject("data").getString("cas:user"));
        assertNull(activity.findViewById(R.id.ecas_webview_container));

        callbackId = activity.send("requestECASAuthentication", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the overlay must also answer the pending call, or answer would time out.
        activity.findViewById(R.id.button_close).performClick();
        answer = activity.answer(callbackId);
        assertEquals(ERROR, answer.getStatus());
        assertEquals("AUTHENTICATION_CANCELLED", json(answer).getString("error"));
        assertNull(activity.findViewById(R.id.ecas_webview_container));
    }

    @Test
    public void validateServiceTicket() throws Exception {
        PluginResult answer = activity.call("validateServiceTicket", args(ticket("jdoe", "secret", SERVICE), SERVICE));
        assertEquals(OK, answer.getStatus());
        // The plugin uses the bundled configuration, whose group filters DIGIT and HR drop jdoe's
        // ADMIN group.
        assertEquals("DIGIT,HR", json(answer).getJSONObject("data").getString("cas:groups"));

        String service = "https://other.example.org/";
        // A third argument replaces the configured base URL for this call.
        answer = activity.call("validateServiceTicket", args(ticket("jdoe", "secret", service), service, BASE));
        assertEquals("jdoe", json(answer).getJSONObject("data").getString("cas:user"));

        answer = activity.call("validateServiceTicket", args("ST-1"));
        assertEquals(ERROR, answer.getStatus());
        // A single argument is refused as a whole, and the error lists the arguments received
        // under PARAM0, PARAM1 and so on.
        assertEquals("{\"error\":\"INVALID_PARAMETERS\",\"params\":{\"PARAM0\":\"ST-1\"}}", answer.getMessage());
        answer = activity.call("validateServiceTicket", args("", SERVICE));
        // An empty ticket is refused with its argument index and the label Service Ticket.
        assertEquals("{\"error\":\"INVALID_PARAMETER\",\"index\":0,\"code\":\"Service Ticket\"}", answer.getMessage());
    }

    @Test
    public void requestECASMobileAppAuthentication() throws Exception {
        Uri callback = Uri.parse("myapp://signed-in");
        Uri ecasUrl = Uri.parse("ecas://m2mauth/?callback=" + Uri.encode(callback.toString()));
        TestSupport.installEcasApp(activity);
        // All three conditions that the client checks are set up before the call: the app is
        // installed, the callback resolves to this app and the ecas URL resolves to the ECAS
        // package.
        TestSupport.resolve(activity, callback, activity.getPackageName());
        TestSupport.resolve(activity, ecasUrl, "eu.europa.ec.ecas");

        assertEquals(OK, activity.call("requestECASMobileAppAuthentication", args(callback.toString())).getStatus());
        Intent[] started = new Intent[1];
        // The OK answer can arrive before the activity is started, so the test waits for it; the
        // one-element array lets the lambda store the intent.
        TestSupport.await(() -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ecasUrl, started[0].getData());
    }

    @Test
    public void requestDesktopProxyTicket() throws Exception {
        PluginResult validation = activity.call("validateServiceTicket", args(ticket("jdoe", "secret", SERVICE), SERVICE));
        // The bundled configuration asks for a desktop granting ticket, so the validation answer
        // carries one.
        String grantingTicket = json(validation).getJSONObject("data").getString("cas:proxyGrantingTicket");

        PluginResult answer = activity.call("requestDesktopProxyTicket", args(grantingTicket, "https://desktop.example.org/"));
        assertEquals(OK, answer.getStatus());
        assertTrue(json(answer).getJSONObject("data").getString("cas:proxyTicket").startsWith("PT-"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // Cordova's PluginManager answers INVALID_ACTION when the plugin does not handle the
        // action.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), activity.call("noSuchAction", "[]").getStatus());
    }
}
