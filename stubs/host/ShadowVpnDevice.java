/*
 * Holds VPN consent in static flags, which prepare and protect read and resetDevice clears between
 * runs.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device's VPN framework around VpnService: until the user consents,
 * VpnService.prepare returns the system's consent activity, which answers with the run's choice
 * (allow unless a run chose otherwise, see ShadowDeviceInstrumentation); protect accepts an open
 * descriptor.
 */
@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {

    public static final String CONSENT_PACKAGE = "com.android.vpndialogs";
    public static final String CONSENT_ACTIVITY = "com.android.vpndialogs.ConfirmDialog";

    private static boolean sConsented;
    private static boolean sUserAllows = true;

    /** What the user answers in the next consent dialog. */
    public static void setUserAllows(boolean allows) {
        sUserAllows = allows;
    }

    public static boolean isConsented() {
        return sConsented;
    }

    /** The consent dialog's answer: the user's choice, remembered as the device does. */
    static boolean answerConsent() {
        sConsented = sUserAllows;
        return sConsented;
    }

    /** A device where the user consented earlier. */
    public static void consentGiven() {
        sConsented = true;
    }

    /** The user (or the system) takes the VPN permission back. */
    public static void revokeConsent() {
        sConsented = false;
    }

    public static synchronized void resetDevice() {
        sConsented = false;
        sUserAllows = true;
    }

    /**
     * Ignores the context: Android checks the caller's package, while this one flag serves every
     * app.
     */
    @Implementation
    protected static Intent prepare(Context context) {
        return sConsented ? null : new Intent().setClassName(CONSENT_PACKAGE, CONSENT_ACTIVITY);
    }

    @Implementation
    protected boolean protect(int socket) {
        return socket >= 0 && sConsented;
    }
}
