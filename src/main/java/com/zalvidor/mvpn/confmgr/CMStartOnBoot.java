package com.zalvidor.mvpn.confmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * class to start our service on boot.
 */
public class CMStartOnBoot extends BroadcastReceiver {
	private String TAG = "MVPN_BR"; // log tag name

	/**
	 * Once the device is booted, start the service
	 * 
	 * @param context
	 *            Context
	 * @param intent
	 *            Intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// startService returns null when no service matches this action. The result only chooses
		// the log line; nothing is retried.
		if (context.startService(new Intent(
				"com.zalvidor.mvpn.confmgr.IMvpnCmService")) == null) {
			Log.d(TAG, "Error autostart service");
		} else {
			Log.d(TAG, "CMService autostarted");
		}
	}
}
