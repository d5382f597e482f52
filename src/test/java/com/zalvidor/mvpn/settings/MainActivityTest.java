package com.zalvidor.mvpn.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalvidor.mvpn.Device;
import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.service.Api;
import com.zalvidor.mvpn.service.CIPVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ShadowServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the launcher opens the settings with its rows and version, and binds the VPN through Api. */
    @Test
    public void launcherOpensSettingsAndBindsVpnServiceThroughApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("Version 1.0", activity.getActionBar().getSubtitle());
        for (int id : new int[] {R.id.tvStatusVpnXxx, R.id.vCircleLight, R.id.etSettingsGateway,
                R.id.swSettingsVpnOnOff, R.id.tvCertDialog}) {
            assertNotNull(activity.findViewById(id));
        }
        Device.runUntil(5000, () -> ShadowServiceManager.getService(Api.class) != null
                && ShadowServiceManager.getService(CIPVpnService.class) != null);
    }
}
