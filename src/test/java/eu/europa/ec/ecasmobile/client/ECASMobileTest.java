/*
 * Checks the entry points of ECASMobile: clients built from the bundled configuration or from
 * given properties, the errors raised while loading a raw configuration, detection of the ECAS
 * Mobile app, the service URL and the launch of app authentication. The app and its intent
 * resolution are set up through Robolectric's package manager with TestSupport.installEcasApp and
 * TestSupport.resolve. No server is started here.
 */
package eu.europa.ec.ecasmobile.client;

import static eu.europa.ec.ecasmobile.client.TestSupport.BASE;
import static eu.europa.ec.ecasmobile.client.TestSupport.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import eu.europa.ec.ecasmobile.client.exception.ECASMobileAppInvocationException;
import eu.europa.ec.ecasmobile.client.exception.ECASMobileAppNotInstalledException;
import eu.europa.ec.ecasmobile.client.exception.InvalidAssuranceLevelException;
import eu.europa.ec.ecasmobile.client.exception.RemoteCallbackValidationException;
import eu.europa.ec.ecasmobile.client.util.ECASProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ECASMobileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clientFromBundledConfigurationCarriesItsValues() {
        ECASProperties properties = ECASMobile.getECASMobileClient().getProperties();
        // BASE is built from the ecas.port property, so the bundled configuration's base URL must
        // name that same port.
        assertEquals(BASE, properties.getBaseUrl());
        assertEquals(ECASAssuranceLevel.HIGH, properties.getAssuranceLevel());
        assertEquals(new HashSet<>(Arrays.asList("DIGIT", "HR")), properties.getGroupFilters());
        assertEquals(SERVICE, properties.getServiceUrl());
        assertFalse(properties.getRequestFullUserDetails());
        assertTrue(properties.getRequestDesktopGrantingTicket());
    }

    @Test
    public void clientKeepsExplicitPropertiesAndRefusesNull() {
        ECASProperties properties = new ECASProperties();
        // The client must return the very object it was given, not a copy.
        assertSame(properties, ECASMobile.getECASMobileClient(properties).getProperties());
        assertThrows(IllegalArgumentException.class, () -> ECASMobile.getECASMobileClient(null));
    }

    @Test
    public void loadFromRawRefusesWrongValuesAndMissingFiles() {
        ECASProperties properties = new ECASProperties();
        // Each file is expected to fail its own way: an unknown level, a value that is not a
        // boolean, and a file that does not exist.
        assertThrows(InvalidAssuranceLevelException.class, () -> properties.loadFromRaw("config/bad-level.xml"));
        assertThrows(IllegalArgumentException.class, () -> properties.loadFromRaw("config/bad-boolean.xml"));
        assertThrows(IOException.class, () -> properties.loadFromRaw("config/missing.xml"));
    }

    @Test
    public void ecasMobileAppIsInstalledOnceItsPackageIs() {
        // Robolectric starts with no ECAS package installed, so this must be false until the
        // package is added.
        assertFalse(ECASMobile.isECASMobileAppInstalled(app));
        TestSupport.installEcasApp(app);
        assertTrue(ECASMobile.isECASMobileAppInstalled(app));
    }

    @Test
    public void serviceUrlCarriesAppLabelAndEncodedServiceUrl() {
        Uri url = ECASMobile.getECASMobileClient().getServiceUrl(app);
        String label = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
        // Both parts are encoded with Uri.encode, so a space in the label becomes %20 and the
        // service URL's slashes become %2F.
        assertEquals("https://localhost/android/" + Uri.encode(label) + "?callback=" + Uri.encode(SERVICE), url.toString());
    }

    @Test
    public void mobileAppAuthenticationStartsTheEcasUrlOrSaysWhyNot() {
        ECASClient client = ECASMobile.getECASMobileClient();
        Uri callback = Uri.parse("myapp://signed-in?step=2");
        Uri ecasUrl = Uri.parse("ecas://m2mauth/?callback=" + Uri.encode(callback.toString()));
        // The conditions are added one at a time, and each step expects the exception for the
        // first check that still fails.
        assertThrows(ECASMobileAppNotInstalledException.class, () -> client.requestECASMobileAppAuthentication(app, callback));

        TestSupport.installEcasApp(app);
        // The app is now installed, but nothing resolves the callback URI yet.
        assertThrows(RemoteCallbackValidationException.class, () -> client.requestECASMobileAppAuthentication(app, callback));

        TestSupport.resolve(app, callback, app.getPackageName());
        // The callback now resolves to this app, but the ecas URL opens in a package other than
        // the ECAS app.
        TestSupport.resolve(app, ecasUrl, "org.example.other");
        assertThrows(ECASMobileAppInvocationException.class, () -> client.requestECASMobileAppAuthentication(app, callback));

        // The foreign resolver is removed first; otherwise both packages would still resolve the
        // ecas URL.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, ecasUrl), "org.example.other");
        TestSupport.resolve(app, ecasUrl, "eu.europa.ec.ecas");
        client.requestECASMobileAppAuthentication(app, callback);
        assertEquals(ecasUrl, shadowOf(app).getNextStartedActivity().getData());
    }
}
