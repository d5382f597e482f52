/*
 * Reacts to system and app broadcasts. When the action is one of the starter actions (the Cryptr
 * set or the other set, chosen by VpnResolver), it starts CIPVpnService with an on_boot flag and
 * the Api service with the triggering action. It stops CIPVpnService on shutdown, and it forwards
 * screen unlock to the service as a local broadcast.
 */
package com.zalvidor.mvpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalvidor.mvpn.common.VpnResolver;

public class OnBootOnShutdownReceiver extends BroadcastReceiver {
    private static final String TAG = "MVPN_SERVICE";

    /**
     * Created on first use and reused for later checks made through this receiver instance.
     */
    private VpnResolver selectedVpn = null;

    /**
     * Both strings are regular expressions whose alternatives are separated by '|'; String.matches
     * needs the whole action to match one alternative.
     */
    private final static String CryptrStarters = "com.zalvidor.intent.action.AME_USER_LOGGED_IN|com.zalvidor.mvpn.service.IVpnService";
    private final static String NonCryptrStarters = "android.intent.action.BOOT_COMPLETED|com.zalvidor.mvpn.service.START|com.zalvidor.mvpn.service.IVpnService";

    private boolean isCryptr(Context context) {
        if (selectedVpn == null) {
            Log.d(TAG, "Create new VpnResolver");
            selectedVpn = new VpnResolver(context);
        }
        return selectedVpn.isCryptr();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            Log.i(TAG, "Got intent: " + action);

            // IVpnService appears in both lists, so that action starts the services whichever mode
            // VpnResolver reports.
            boolean startCIPVpnService = action.matches(isCryptr(context) ? CryptrStarters : NonCryptrStarters);
            if (startCIPVpnService) {
                Log.i(TAG, "Trying to start service...");
                Intent boot = new Intent(context, CIPVpnService.class);
                boot.putExtra("on_boot", true);
                context.startService(boot);

                // Start the API service as well
                Log.i(TAG, "Trying to start API service after intent: " + action);
                Intent startup = new Intent(context, Api.class);
                startup.putExtra("on_intent", action);
                context.startService(startup);
            }

            if (action.equals(Intent.ACTION_SHUTDOWN)) {
                Log.i(TAG, "Trying to shutdown service...");
                Intent shutdown = new Intent(context, CIPVpnService.class);
                shutdown.putExtra("on_shutdown", true);
                // stopService stops the service no matter which extras the intent carries.
                context.stopService(shutdown);
            }

            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // Tell the service that the user has unlocked the device
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                Intent i = new Intent(context, CIPVpnService.class);
                // Sent through LocalBroadcastManager, so only receivers registered in this process
                // see it.
                i.setAction("com.zalvidor.intent.action.USER_PRESENT");
                lbm.sendBroadcast(i);
            }
        }
    }

}
