/*
 * Shared helpers for the client tests: they start EcasServer on the port given by the ecas.port
 * property, get service tickets by posting its login form, and install the ECAS app and URI
 * resolvers in Robolectric's package manager. Recorder stores whichever callback the client calls,
 * and await drives the main looper until a result arrives.
 */
package eu.europa.ec.ecasmobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import ecas.EcasServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The stand-in ECAS server (stubs/) on the port that the test configuration names, the ECAS
 * Mobile app in Robolectric's package manager, and a handler that records what it is told.
 */
public final class TestSupport {

    /**
     * Unboxing fails with a NullPointerException during class initialisation when ecas.port is not
     * set.
     */
    private static final int PORT = Integer.getInteger("ecas.port");
    public static final String BASE = "http://localhost:" + PORT;
    /** SERVICE_URL of the test res/raw/ecasmobile.xml */
    public static final String SERVICE = "https://app.example.org/signed-in";

    public static EcasServer startServer() throws IOException {
        // The users file path is relative to the working directory, and each server must be
        // stopped before another can bind the port.
        EcasServer server = new EcasServer(PORT, Paths.get("stubs/ecas/users.txt"));
        server.start();
        return server;
    }

    /** Posts the login form of that login url as a browser would; gives the redirect. */
    public static String login(String loginUrl, String user, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl).openConnection();
        // The 302 must be read rather than followed, because its Location carries the ticket and
        // points at a service host that is never contacted.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The values are not URL-encoded, so user names and passwords must not contain &, = or
            // %.
            out.write(("username=" + user + "&password=" + password).getBytes("UTF-8"));
        }
        // Only correct credentials get a 302; wrong ones get the form again with a 200, which
        // fails this assertion.
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    public static String ticket(String user, String password, String service) throws IOException {
        String redirect = login(BASE + "/cas/login?service=" + Uri.encode(service), user, password);
        // The server appends the ticket with ? or &, depending on whether the service URL already
        // has a query, so reading it as a query parameter covers both cases.
        return Uri.parse(redirect).getQueryParameter("ticket");
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs the callbacks posted to the main thread, and the sleep lets the
            // background HTTP work go on. Waiting longer than ten seconds fails the test with
            // "timed out".
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void installEcasApp(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = "eu.europa.ec.ecas";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Lets an activity of that package open the uri. */
    public static void resolve(Context context, Uri uri, String packageName) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), resolveInfo);
    }

    /**
     * Each callback sets its own field, and the tests read the fields after await.
     */
    public static class Recorder implements ECASClient.ECASResultCallbackHandler {
        public Map<String, String> data;
        public Integer status;
        public Exception exception;
        public boolean validationError;

        @Override
        public void processData(Map<String, String> response) {
            data = response;
        }

        @Override
        public void processConnectionError(int status) {
            this.status = status;
        }

        @Override
        public void processException(Exception exception) {
            this.exception = exception;
        }

        @Override
        public void processValidationError() {
            validationError = true;
        }

        public Recorder await() throws InterruptedException {
            // Any field being set ends the wait, so a Recorder serves only one call; the tests
            // create a new one for each call.
            TestSupport.await(() -> data != null || status != null || exception != null || validationError);
            return this;
        }
    }
}
