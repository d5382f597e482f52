/*
 * Listens for the settings-open broadcast and asks the running CIPVpnService to clear its
 * notification. The service is held through a weak reference so the receiver does not keep it
 * alive; when it cannot be obtained, the event is dropped.
 */
package com.zalvidor.mvpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvidor.mvpn.common.WeakObjectNotFoundException;

import java.lang.ref.WeakReference;

public class SettingsEventReceiver extends BroadcastReceiver {
    private static final String TAG = "MVPN_SERVICE_SETTINGS_STATE_RECEIVER";

    public static final String MVPN_SETTINGS_OPEN_ACTION = "com.zalvidor.intent.action.MVPN_SETTINGS_OPEN";

    private WeakReference<CIPVpnService> mServiceRef;

    /**
     * Leaves mServiceRef null; onReceive then relies on getCIPVpnService to reject it.
     */
    public SettingsEventReceiver() {
        Log.i(TAG, "Run initialization without params");
    }

    public SettingsEventReceiver(CIPVpnService service) {
        mServiceRef = new WeakReference<>(service);
        Log.i(TAG, "Run initialization with params");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        CIPVpnService service;
        try {
            service = CIPVpnService.getCIPVpnService(mServiceRef);
        } catch (WeakObjectNotFoundException e) {
            // The event is ignored when no service is available.
            return;
        }

        String action = intent.getAction();
        Log.i(TAG, "Settings event received: " + action);

        if(action != null) {
            if (action.equals(MVPN_SETTINGS_OPEN_ACTION)) {
                // Runs only for MVPN_SETTINGS_OPEN_ACTION; other actions are only logged.
                service.clearNotification(false);
            }
        }
    }
}
