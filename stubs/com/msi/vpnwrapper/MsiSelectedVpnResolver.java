package com.msi.vpnwrapper;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the device firmware's MSI VPN wrapper, which VpnResolver finds by reflection on
 * preloaded devices. What it answers is the device configuration of host.Firmware; on a device
 * without the wrapper it can't be created, as if it were not there. The mark it puts on an intent
 * is a secret of this boot, so only intents it marked are recognised as coming from MSI.
 */
public class MsiSelectedVpnResolver {

    private static final String EXTRA_MARK = "com.msi.vpnwrapper.MARK";
    private static final String MARK = UUID.randomUUID().toString();

    public enum CryptrMode {
        None,
        Cryptr
    }

    public MsiSelectedVpnResolver(Context context) {
        if (!host.Firmware.hasWrapper()) {
            throw new IllegalStateException("This device has no MSI wrapper");
        }
    }

    public CryptrMode getCryptrMode() {
        return host.Firmware.isCryptr() ? CryptrMode.Cryptr : CryptrMode.None;
    }

    public boolean isMSIVpnSelected() {
        return host.Firmware.isVpnSelected();
    }

    public boolean isIntentFromMsi(Intent intent) {
        return intent != null && MARK.equals(intent.getStringExtra(EXTRA_MARK));
    }

    public void markIntentAsMSI(Intent intent) {
        intent.putExtra(EXTRA_MARK, MARK);
    }
}
