package com.zalvidor.mvpn.api;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.zalvidor.mvpn.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class IVpnServiceTest {

    /** A caller in another process reads the credentials back through the Proxy's out-parameter. */
    @Test
    public void getCredentialsFillsTheCallersObjectAcrossProcesses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("auth_method", 4).commit();
        final AtomicReference<IBinder> binder = new AtomicReference<IBinder>();
        // Api binds the VPN service once started, as at boot.
        app.startService(new Intent("com.zalvidor.mvpn.service.cleanIVpnService"));
        app.bindService(new Intent("com.zalvidor.mvpn.service.cleanIVpnService"), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Device.runUntil(5000, () -> binder.get() != null);

        final IVpnService service = IVpnService.Stub.asInterface(binder.get());
        assertFalse(service instanceof IVpnService.Stub);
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
