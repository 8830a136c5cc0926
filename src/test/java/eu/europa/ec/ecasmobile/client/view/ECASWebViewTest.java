/*
 * Checks ECASWebView's WebViewClient by calling its callbacks directly: the login URL it loads,
 * the ticket redirect that starts validation against a running EcasServer, how main-frame errors
 * and other URLs are handled, and the page-load broadcasts. Only the first two tests start the
 * server; the others make no HTTP call. The Recorder from TestSupport collects the result of each
 * test.
 */
package eu.europa.ec.ecasmobile.client.view;

import static eu.europa.ec.ecasmobile.client.TestSupport.BASE;
import static eu.europa.ec.ecasmobile.client.TestSupport.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import ecas.EcasServer;
import eu.europa.ec.ecasmobile.client.R;
import eu.europa.ec.ecasmobile.client.TestSupport;
import eu.europa.ec.ecasmobile.client.TestSupport.Recorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's WebView loads no page: the test does the web engine's part, posting the stand-in's
 * login form and handing the redirect to the view's client.
 */
@RunWith(RobolectricTestRunner.class)
public class ECASWebViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new view and Recorder are created for each test, because JUnit creates a new instance of
     * the class for every test method.
     */
    private final ECASWebView view = new ECASWebView(app);
    private final Recorder handler = new Recorder();

    @Test
    public void loginRedirectWithTicketGivesTheUsersAttributes() throws Exception {
        EcasServer server = TestSupport.startServer();
        try {
            view.loadECASProtectedResource(handler);
            String login = shadowOf(view).getLastLoadedUrl();
            assertEquals(BASE + "/cas/login?service=" + Uri.encode(SERVICE), login);

            String redirect = TestSupport.login(login, "jdoe", "secret");
            // Returning true means the view takes over the redirect and validates its ticket
            // instead of loading the service page.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
            assertEquals("jdoe", handler.await().data.get("cas:user"));
            // DIGIT,HR matches the bundled group filters.
            assertEquals("DIGIT,HR", handler.data.get("cas:groups"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void givenServiceUrlIsTheOneValidated() throws Exception {
        EcasServer server = TestSupport.startServer();
        try {
            // The server checks that the validation names the same service the ticket was issued
            // for, so this passes only if the view validates against the given URL.
            view.loadECASProtectedResource(Uri.parse("https://other.example.org/app"), handler);
            String redirect = TestSupport.login(shadowOf(view).getLastLoadedUrl(), "jdoe", "secret");
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
            assertEquals("jdoe", handler.await().data.get("cas:user"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void onlyMainFrameErrorsAreReportedOnce() {
        List<Integer> errors = new ArrayList<>();
        view.loadECASProtectedResource(new Recorder() {
            @Override
            public void processConnectionError(int status) {
                errors.add(status);
            }
        });
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The sub-frame error must be ignored; only the main-frame error's code reaches
        // processConnectionError, exactly once.
        client.onReceivedError(view, request(false), error(WebViewClient.ERROR_FILE_NOT_FOUND));
        client.onReceivedError(view, request(true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(List.of(WebViewClient.ERROR_HOST_LOOKUP), errors);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(BASE + "/cas/login"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void otherRedirectsLinksAndPageEvents() {
        String service = "https://app.example.org/signed-in/page?a=1";
        view.loadECASProtectedResource(Uri.parse(service), handler);
        String login = shadowOf(view).getLastLoadedUrl();
        // The given service, query included, is encoded into the service parameter, so ? becomes
        // %3F and = becomes %3D.
        assertEquals(BASE + "/cas/login?service=https%3A%2F%2Fapp.example.org%2Fsigned-in%2Fpage%3Fa%3D1", login);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Other pages under the base URL are left for the web view to load.
        assertFalse(client.shouldOverrideUrlLoading(view, BASE + "/cas/help"));
        // This URL differs from the loaded service URL, so its ticket is ignored and nothing is
        // reported.
        assertFalse(client.shouldOverrideUrlLoading(view, SERVICE + "?ticket=ST-1"));
        assertFalse(handler.validationError);
        // This URL starts with the service URL but carries no ticket, so it is reported as a
        // validation error while the web view still loads it.
        assertFalse(client.shouldOverrideUrlLoading(view, service + "&error=none"));
        assertTrue(handler.validationError);

        view.loadUrl("https://app.example.org/elsewhere");
        // The ecas scheme is taken over: a toast is shown and the login URL is loaded again in
        // place of the last page.
        assertTrue(client.shouldOverrideUrlLoading(view, "ecas://m2mauth/?callback=x"));
        assertEquals(app.getString(R.string.on_mobile_toast_message), ShadowToast.getTextOfLatestToast());
        assertEquals(login, shadowOf(view).getLastLoadedUrl());

        ShadowToast.reset();
        // A file URL is also taken over, but without a toast.
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///etc/passwd"));
        assertNull(ShadowToast.getLatestToast());

        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_START.getEvent());
        filter.addAction(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_COMPLETED.getEvent());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, filter);
        client.onPageStarted(view, login, null);
        client.onPageFinished(view, login);
        // LocalBroadcastManager delivers through the main looper, so the events arrive only after
        // idling, in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ecas.webview.page.load.start", "ecas.webview.page.load.completed"), events);
    }
}
