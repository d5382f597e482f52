/*
 * Checks that getCredentials, called through a cross-process proxy, copies the service's answer
 * back into the caller's own Credentials object.
 */
package com.zalvidor.mvpn.api;

import android.preference.PreferenceManager;

import com.zalvidor.mvpn.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class IVpnServiceTest {

    /** A caller in another process reads the credentials back through the Proxy's out-parameter. */
    @Test
    public void getCredentialsFillsTheCallersObjectAcrossProcesses() throws Exception {
        // The auth method is stored before boot so the service reads it when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("auth_method", 4).commit();
        final IVpnService service = Device.bindVpnApi();
        // Proves the binder is a proxy, so the out-parameter really travels through a parcel.
        assertFalse(service instanceof IVpnService.Stub);

        // Every field starts out different from the expected answer, so each assertion below shows
        // that the field was overwritten.
        final Credentials credentials = new Credentials(Credentials.AUTH_SCHEMA_CERTIFICATE, "x", "y", "z");
        Device.call(() -> {
            service.getCredentials(credentials);
            return null;
        });

        assertEquals(Credentials.AUTH_SCHEMA_LOGIN, credentials.getAuthSchema());
        assertEquals("/0", credentials.getCertificatePath());
        assertNull(credentials.getPassword());
    }
}
