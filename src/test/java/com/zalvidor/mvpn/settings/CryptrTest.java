/*
 * Robolectric tests of the settings app when the Firmware fixture preloads the device, covering
 * the token certificate chooser, closing settings for unmarked intents, postload defaults, reset
 * of the stored certificate path, and which callers Api serves. Each test sets the device state
 * with Firmware.preload before it builds MainActivity or starts Api, because both read that state
 * when they start. settingsIntent builds the launch intent that every test shares. The Device
 * helpers wait for each asynchronous step to reach a checked condition before the test goes on.
 */
package com.zalvidor.mvpn.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.msi.vpnwrapper.MsiSelectedVpnResolver;
import com.zalvidor.mvpn.Device;
import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.api.Credentials;
import com.zalvidor.mvpn.api.IVpnService;
import com.zalvidor.mvpn.common.VpnResolver;
import com.zalvidor.mvpn.service.Api;
import com.zalvidor.mvpn.service.CIPVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import host.Firmware;
import host.ShadowServiceManager;
import host.ShadowVpnDevice;
import host.VpnEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CryptrTest {

    /**
     * Builds the package's launch intent; with marked true it passes through
     * MsiSelectedVpnResolver.markIntentAsMSI, and that mark is what VpnResolver.isIntentFromMsi
     * and MainActivity look for.
     */
    private static Intent settingsIntent(boolean marked) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (marked) {
            new MsiSelectedVpnResolver(app).markIntentAsMSI(intent);
        }
        return intent;
    }

    /** J8: on a Cryptr device the token chooser sets the certificate and the connection is managed. */
    @Test
    public void tokenCertificateConnectsAndTheStatusRowManagesTheVpn() throws Exception {
        Firmware.preload(true, true);
        // Consent is recorded before the activity starts, so switching on later does not stop at a
        // consent prompt.
        ShadowVpnDevice.consentGiven();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.zalvidor.intent.action.AME_USER_LOGGED_IN"));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, settingsIntent(true)).setup().get();
        final TextView certificate = (TextView) activity.findViewById(R.id.tvCertDialog);
        // Waits until the certificate row is enabled and the Cryptr adapter holds exactly one
        // entry, the single token certificate the chooser will offer.
        Device.runUntil(30000, () -> certificate.isEnabled()
                && ((MainApplication) activity.getApplication()).getCryptrAdapter().getCount() == 1);

        certificate.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = activity.mCertListView;
        // The position is list.getHeaderViewsCount(), the first data row after any header views;
        // with no headers that is position 0.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // Confirming the chooser with its positive button is what applies the choice, after which
        // the row text shows the CN=vpn-user subject.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.runUntil(10000, () -> certificate.getText().toString().contains("CN=vpn-user"));

        EditText gateway = (EditText) activity.findViewById(R.id.etSettingsGateway);
        gateway.setText(VpnEngine.gateway().getProperty("address"));
        // The DONE editor action commits the typed address, as the keyboard would.
        gateway.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final Switch vpn = (Switch) activity.findViewById(R.id.swSettingsVpnOnOff);
        // The switch can still be disabled right after the gateway is set, so the click waits
        // until it is enabled.
        Device.runUntil(5000, () -> vpn.isEnabled());
        vpn.performClick();
        // In this mode the status reads "Connected, touch to manage" rather than the plain
        // "Connected" that MainActivityTest expects.
        Device.runUntil(20000, () -> "Connected, touch to manage".equals(MainActivityTest.statusText(activity)));

        activity.findViewById(R.id.rlStatusVpn).performClick();
        // getNextStartedActivity returns the intent the activity launched, which must target the
        // platform's ManageDialog.
        assertEquals("com.android.vpndialogs.ManageDialog",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** J8: settings opened other than through the wrapper, or with another VPN selected, close. */
    @Test
    public void settingsCloseUnlessOpenedThroughTheSelectedMsiVpn() throws Exception {
        Firmware.preload(true, true);
        // With an unmarked intent the activity is already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(MainActivity.class, settingsIntent(false)).setup().get().isFinishing());
        assertFalse(new VpnResolver(RuntimeEnvironment.getApplication()).isIntentFromMsi(settingsIntent(false)));

        // With the first flag false, even a marked intent closes the settings.
        Firmware.preload(false, true);
        assertTrue(Robolectric.buildActivity(MainActivity.class, settingsIntent(true)).setup().get().isFinishing());
    }

    /** Without the wrapper the device is postloaded and not in Cryptr mode. */
    @Test
    public void withoutTheWrapperTheAppIsPostloaded() {
        // No Firmware.preload runs here, so the resolver sees the default postload state, not
        // Cryptr.
        VpnResolver resolver = new VpnResolver(RuntimeEnvironment.getApplication());
        assertTrue(resolver.isPostload());
        assertFalse(resolver.isCryptr());
        assertFalse(resolver.isIntentFromMsi(settingsIntent(false)));
    }

    /** Preload start: the firmware's interceptor comes up, the platform SPD names the token, the path resets. */
    @Test
    public void preloadStartUsesTheTokenAndResetsTheCertificatePath() throws Exception {
        Firmware.preload(true, true);
        Application app = RuntimeEnvironment.getApplication();
        // The stored path "/0:vpn-user" is expected back as "/0" after the preload start, dropping
        // everything from the colon on.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_credential_path", "/0:vpn-user").putBoolean("pref_cryptr", false).commit();
        final IVpnService vpn = Device.bindVpnApi();

        // The platform SPD that the start writes into FILES_DIR must name the PKCS#11 library
        // path.
        String platform = new String(Files.readAllBytes(
                new File(ShadowServiceManager.FILES_DIR, "vpnconfig-platform.spd").toPath()));
        assertTrue(platform.contains("/system/lib/libspgpkcs11.so"));
        final Credentials credentials = new Credentials();
        // getCredentials fills the Credentials object passed in; Device.call runs the remote call
        // and its lambda returns null only to fit the call's signature.
        Device.call(() -> {
            vpn.getCredentials(credentials);
            return null;
        });
        assertEquals("/0", credentials.getCertificatePath());
    }

    /** J16 with enableMsiCheck: Api binds the VPN only for its own callers, and stops without the MSI VPN. */
    @Test
    public void msiCheckLimitsWhoApiServes() throws Exception {
        Firmware.preload(true, true);
        Application app = RuntimeEnvironment.getApplication();
        // enableMsiCheck goes into the app's manifest metadata through the package manager shadow
        // before Api starts, since Api reads it then.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("enableMsiCheck", true);

        app.startService(new Intent(app, Api.class));
        Device.runUntil(5000, () -> ShadowServiceManager.getService(Api.class) != null);
        // The always-true condition only lets queued work run for a while, so the absence check
        // below is not made too early.
        Device.runUntil(1000, () -> true);
        assertEquals(null, ShadowServiceManager.getService(CIPVpnService.class));
        // Stopped without a bind, it ends at once and the next start is served.
        app.stopService(new Intent(app, Api.class));
        Device.runUntil(5000, () -> ShadowServiceManager.getService(Api.class) == null);

        // The on_settings extra naming the settings package marks this caller as one Api serves,
        // so it binds CIPVpnService.
        app.startService(new Intent(app, Api.class).putExtra("on_settings", "com.zalvidor.mvpn.settings"));
        Device.runUntil(5000, () -> ShadowServiceManager.getService(CIPVpnService.class) != null);

        Firmware.preload(false, true);
        app.startService(new Intent(app, Api.class));
        // With the first preload flag false, a plain start ends with Api stopping itself.
        Device.runUntil(5000, () -> shadowOf(ShadowServiceManager.getService(Api.class)).isStoppedBySelf());
    }
}
