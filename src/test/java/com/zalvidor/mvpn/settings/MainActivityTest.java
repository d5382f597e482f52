/*
 * Robolectric tests that drive the settings screen, MainActivity, the way a user would, against
 * fixtures for the VPN engine, the gateway, the consent prompt and the account store, and then
 * check the service state and the screen that result. launch builds the activity from the launcher
 * intent and waits until its main layout is visible; statusText and circleColor read the status
 * line and the status light's fill color, and CryptrTest reuses statusText. Most tests go gateway,
 * then certificate or login, then switch, and wait after each step because the activity reaches
 * Api and CIPVpnService asynchronously. Consent and service instances live in ShadowVpnDevice and
 * ShadowServiceManager, where setup and assertions both read them.
 */
package com.zalvidor.mvpn.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalvidor.mvpn.Device;
import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.api.Credentials;
import com.zalvidor.mvpn.api.IVpnService;
import com.zalvidor.mvpn.common.Crypt;
import com.zalvidor.mvpn.service.Api;
import com.zalvidor.mvpn.service.CIPVpnService;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import host.ShadowServiceManager;
import host.ShadowVpnBuilder;
import host.ShadowVpnDevice;
import host.VpnEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the launcher opens the settings with its rows and version, and binds the VPN through Api. */
    @Test
    public void launcherOpensSettingsAndBindsVpnServiceThroughApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launcher entry must resolve to MainActivity itself.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("Version 1.0", activity.getActionBar().getSubtitle());
        for (int id : new int[] {R.id.tvStatusVpnXxx, R.id.vCircleLight, R.id.etSettingsGateway,
                R.id.swSettingsVpnOnOff, R.id.tvCertDialog}) {
            assertNotNull(activity.findViewById(id));
        }
        // Opening the screen alone has to bring up both Api and CIPVpnService, the service bound
        // through Api.
        Device.runUntil(5000, () -> ShadowServiceManager.getService(Api.class) != null
                && ShadowServiceManager.getService(CIPVpnService.class) != null);
    }

    /**
     * Callers can rely on the main layout being visible on return; the wait allows up to 20000 for
     * it.
     */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Device.runUntil(20000, () -> activity.findViewById(R.id.rlMainLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Tests compare this text by exact equality, so any change to the status wording breaks them
     * here and in CryptrTest.
     */
    static String statusText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatusVpnXxx)).getText().toString();
    }

    /**
     * Expects the status light's background to be a LayerDrawable whose circle_light_id layer is a
     * GradientDrawable, and returns that layer's fill color in its default state; another drawable
     * type makes the cast throw.
     */
    static int circleColor(Activity activity) {
        LayerDrawable layers = (LayerDrawable) activity.findViewById(R.id.vCircleLight).getBackground();
        return ((GradientDrawable) layers.findDrawableByLayerId(R.id.circle_light_id)).getColor().getDefaultColor();
    }

    /** J2, J4, J5, J3: gateway, certificate, consent and the switch through the screen connect the VPN. */
    @Test
    public void settingsConnectTheVpnWithTheChosenCertificate() throws Exception {
        final MainActivity activity = launch();
        final EditText gateway = (EditText) activity.findViewById(R.id.etSettingsGateway);
        gateway.setText(VpnEngine.gateway().getProperty("address"));
        gateway.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final CIPVpnService service = ShadowServiceManager.getService(CIPVpnService.class);
        // The committed address has reached the service once it reports its remote gateway as
        // 127.0.0.1.
        Device.runUntil(5000, () -> "127.0.0.1".equals(service.getRemoteGateway()));

        final TextView certificate = (TextView) activity.findViewById(R.id.tvCertDialog);
        // Outside Cryptr mode no chooser button is pressed; clicking the row is enough for the
        // certificate text to come to contain CN=vpn-user.
        certificate.performClick();
        Device.runUntil(10000, () -> certificate.getText().toString().contains("CN=vpn-user"));

        final Switch vpn = (Switch) activity.findViewById(R.id.swSettingsVpnOnOff);
        Device.runUntil(5000, () -> vpn.isEnabled());
        vpn.performClick();

        Device.runUntil(20000, () -> "Connected".equals(statusText(activity)));
        // The light's color is compared with one exact ARGB value, so the connected color cannot
        // change without this test.
        assertEquals(0xFF099A49, circleColor(activity));
        assertTrue(ShadowVpnDevice.isConsented());
        assertEquals("198.51.100.2/24", ShadowVpnBuilder.getEstablished().addresses.get(0));
        assertNotNull(VpnEngine.tunnel());
    }

    /** J4, J5: after the chooser, a refused consent leaves the VPN off; the next try asks again and, allowed, connects. */
    @Test
    public void refusedConsentIsAskedAgainOnTheNextTry() throws Exception {
        final MainActivity activity = launch();
        // The gateway is set through a direct Api binding rather than the edit field; the screen
        // must still pick it up.
        final IVpnService api = Device.bindVpnApi();
        Device.call(() -> api.setRemoteGateway(VpnEngine.gateway().getProperty("address")));
        final TextView certificate = (TextView) activity.findViewById(R.id.tvCertDialog);
        certificate.performClick();
        Device.runUntil(10000, () -> certificate.getText().toString().contains("CN=vpn-user"));
        final Switch vpn = (Switch) activity.findViewById(R.id.swSettingsVpnOnOff);
        // Enabled and unchecked is the starting state, so finding that same state after the
        // refused click shows the switch was reset.
        Device.runUntil(5000, () -> vpn.isEnabled() && !vpn.isChecked());

        ShadowVpnDevice.setUserAllows(false);
        vpn.performClick();
        // After a refused consent the switch must return enabled and unchecked, and no consent is
        // recorded.
        Device.runUntil(20000, () -> vpn.isEnabled() && !vpn.isChecked());
        assertFalse(ShadowVpnDevice.isConsented());

        ShadowVpnDevice.setUserAllows(true);
        // The same click, with the user now allowing, must ask again and connect.
        vpn.performClick();
        Device.runUntil(20000, () -> "Connected".equals(statusText(activity)));
        assertTrue(ShadowVpnDevice.isConsented());
    }

    /** J6: login mode asks for an account, then for a new password when the gateway wants one. */
    @Test
    public void loginModeCreatesTheAccountAndReplacesAnExpiredPassword() throws Exception {
        final MainActivity activity = launch();
        EditText gateway = (EditText) activity.findViewById(R.id.etSettingsGateway);
        gateway.setText(VpnEngine.gateway().getProperty("address"));
        gateway.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((CheckBox) activity.findViewById(R.id.cbAuthMethod)).performClick();
        final Switch vpn = (Switch) activity.findViewById(R.id.swSettingsVpnOnOff);
        Device.runUntil(5000, () -> vpn.isEnabled());
        // Consent is given first so that only the login dialogs stand between the switch and the
        // connection.
        ShadowVpnDevice.consentGiven();
        vpn.performClick();

        Device.runUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.etUsername)).setText("bob");
        ((EditText) login.findViewById(R.id.etPassword)).setText("expired-pass");
        login.findViewById(R.id.bLogin).performClick();
        // With expired-pass the status becomes "New password required", yet the account bob must
        // already be stored.
        Device.runUntil(20000, () -> "New password required".equals(statusText(activity)));
        AccountManager accounts = AccountManager.get(activity);
        assertEquals("bob", accounts.getAccountsByType("com.zalvidor.mvpn")[0].name);

        // The switch has to return to off and enabled before the second try.
        Device.runUntil(5000, () -> vpn.isEnabled() && !vpn.isChecked());
        vpn.performClick();
        Device.runUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof NewPasswordDialog);
        // Tapping outside cancels the dialog: no new password, asked again on the next try, with empty fields.
        final Dialog cancelled = ShadowDialog.getLatestDialog();
        ((EditText) cancelled.findViewById(R.id.etNewPassword)).setText("typed-pass");
        // cancel() acts like tapping outside: the typed text must not be submitted.
        cancelled.cancel();
        Device.runUntil(20000, () -> vpn.isEnabled() && !vpn.isChecked());
        vpn.performClick();
        // The wait requires a NewPasswordDialog other than the cancelled one, so a reused dialog
        // cannot pass.
        Device.runUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof NewPasswordDialog
                && ShadowDialog.getLatestDialog() != cancelled);
        Dialog renew = ShadowDialog.getLatestDialog();
        // The new dialog's password field must be empty, so "typed-pass" from the cancelled one is
        // not carried over.
        assertEquals("", ((EditText) renew.findViewById(R.id.etNewPassword)).getText().toString());
        ((EditText) renew.findViewById(R.id.etNewPassword)).setText("fresh-pass");
        ((EditText) renew.findViewById(R.id.etConfirmPassword)).setText("fresh-pass");
        renew.findViewById(R.id.bSubmit).performClick();

        Device.runUntil(20000, () -> "Connected".equals(statusText(activity)));
        final Account account = accounts.getAccountsByType("com.zalvidor.mvpn")[0];
        // The account's stored password must become the Crypt.encryptMD4 value of fresh-pass, not
        // the plain text.
        Device.runUntil(5000, () -> Crypt.encryptMD4("fresh-pass").equals(accounts.getPassword(account)));

        // With the API's process gone, turning the switch sends nothing and the screen stays up.
        ShadowServiceManager.dies(Api.class);
        // The activity logs "Service is disconnected" under MVPN_SETTINGS once the API's process
        // dies; the click below only counts after that.
        Device.runUntil(5000, () -> ShadowLog.getLogsForTag("MVPN_SETTINGS").stream()
                .anyMatch(item -> item.msg.equals("Service is disconnected")));
        vpn.performClick();
        // With no service to reach, the click must leave the switch unchecked.
        assertFalse(vpn.isChecked());
    }

    /** J7: with the CM address set and the tunnel up, choosing another policy applies it. */
    @Test
    public void choosingAPolicyAppliesIt() throws Exception {
        ShadowVpnDevice.consentGiven();
        final MainActivity activity = launch();
        EditText primary = (EditText) activity.findViewById(R.id.etSettingsPolicyPrimaryIp);
        primary.setText("127.0.0.1");
        primary.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final IVpnService vpn = Device.bindVpnApi();
        // Through the API: the gateway, login credentials with path "/0", user alice and the MD4
        // of "secret", then autoconnect, whose result the lambda returns.
        Device.call(() -> {
            vpn.setRemoteGateway(VpnEngine.gateway().getProperty("address"));
            vpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("secret")));
            return vpn.setAutoconnect(true);
        });
        final View policyRow = activity.findViewById(R.id.lrSettingsPolicyConfiguration);
        // The row gains a click listener and the PolicyAdapter holds two policies only after the
        // address is set and the tunnel is up.
        Device.runUntil(30000, () -> policyRow.hasOnClickListeners()
                && ((PolicyAdapter) ((MainApplication) activity.getApplication()).getPolicyAdapter()).getCount() == 2);

        policyRow.performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 picks the second policy; the current-policy text must read "branch" as soon
        // as the click returns.
        dialog.getListView().performItemClick(null, 1, 1);

        final TextView current = (TextView) activity.findViewById(R.id.tvSettingsPolicyCurrentPolicy);
        assertEquals("branch", current.getText().toString());
        final File config = new File(ShadowServiceManager.FILES_DIR, "vpnconfig.xml");
        // The config file is rewritten asynchronously, so the test waits until vpnconfig.xml
        // contains "Branch office".
        Device.runUntil(30000, () -> new String(Files.readAllBytes(config.toPath())).contains("Branch office"));
    }

    /** J6: the change username/password dialog creates the account, then replaces it, and the service gets the login. */
    @Test
    public void changeUsernamePasswordCreatesThenReplacesTheAccount() throws Exception {
        final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        final MainActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.cbAuthMethod)).performClick();
        final View change = activity.findViewById(R.id.tvChangeUsernamePassword);
        // The change row is used only once it is enabled, after the auth method box is clicked.
        Device.runUntil(5000, () -> change.isEnabled());
        final CIPVpnService service = ShadowServiceManager.getService(CIPVpnService.class);

        // The first change finds no account to remove, the second replaces the one it made.
        for (final String username : new String[] {"carol", "dave"}) {
            change.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
            ((EditText) dialog.findViewById(R.id.etPassword)).setText("other-" + username);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // After each pass exactly one account of type com.zalvidor.mvpn must exist, named
            // after that pass, for example carol, then dave.
            Device.runUntil(10000, () -> accounts.getAccountsByType("com.zalvidor.mvpn").length == 1
                    && username.equals(accounts.getAccountsByType("com.zalvidor.mvpn")[0].name));
            // The stored password is the Crypt.encryptMD4 value of "other-" plus the name, for
            // example other-carol.
            assertEquals(Crypt.encryptMD4("other-" + username),
                    accounts.getPassword(accounts.getAccountsByType("com.zalvidor.mvpn")[0]));
            final Credentials credentials = new Credentials();
            // The same Credentials object is refilled on each poll until the service reports this
            // pass's username.
            Device.runUntil(5000, () -> {
                service.getCredentials(credentials);
                return username.equals(credentials.getUsername());
            });
        }
    }
}
