/*
 * Sends the system broadcasts the app listens for and checks their effects on the services and on
 * the state machine, as seen through ShadowServiceManager.
 */
package com.zalvidor.mvpn.service;

import android.app.Application;
import android.content.Intent;

import com.zalvidor.mvpn.Device;
import com.zalvidor.mvpn.confmgr.CMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ShadowServiceManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /** J21: boot starts the VPN service, Api and CM; user-present reaches the service; shutdown stops it. */
    @Test
    public void bootUserPresentAndShutdown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // All three services must exist before the test goes on, since the later broadcasts act on
        // the started service.
        Device.runUntil(5000, () -> isStarted(ShadowServiceManager.getService(CIPVpnService.class))
                && ShadowServiceManager.getService(Api.class) != null
                && ShadowServiceManager.getService(CMService.class) != null);

        // Cleared first, so seeing the flag set again proves the broadcast got through.
        VpnStateMachine.mUserAlreadyPresent.set(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Device.runUntil(2000, () -> VpnStateMachine.mUserAlreadyPresent.get());

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Api keeps its binding to the VPN service, so only the started state ends.
        Device.runUntil(2000, () -> !isStarted(ShadowServiceManager.getService(CIPVpnService.class)));
    }

    private static boolean isStarted(CIPVpnService service) {
        // A service that hasn't been created yet counts as not started.
        return service != null && ShadowServiceManager.isStarted(service);
    }
}
