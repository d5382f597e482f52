package host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

/**
 * Stand-in for the device's network: it boots online on Wi-Fi with an address of the
 * documentation range (nothing is ever sent to it); a run can switch to another network (first
 * connecting, with no address yet, then connected) or drop it, and the connectivity broadcast
 * goes out as on the device.
 */
@Implements(ConnectivityManager.class)
public class ShadowDeviceNetwork extends ShadowConnectivityManager {

    public static final String WIFI_ADDRESS = "192.0.2.10";

    private static NetworkInfo sActive = wifi();
    private static String sAddress = WIFI_ADDRESS;

    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    public static void resetNetwork() {
        sActive = wifi();
        sAddress = WIFI_ADDRESS;
    }

    /** Moves the device to another Wi-Fi network with the given address. */
    public static void switchWifi(String address) {
        sActive = wifi();
        sActive.setExtraInfo(address);
        sAddress = address;
        broadcast();
    }

    /** The device starts joining another Wi-Fi network: it is active but has no link yet. */
    public static void connecting(String extra) {
        sActive = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING);
        sActive.setExtraInfo(extra);
        sAddress = null;
        broadcast();
    }

    /** The device loses its network. */
    public static void drop() {
        sActive = null;
        sAddress = null;
        broadcast();
    }

    private static void broadcast() {
        // The broadcast carries no extras, while Android's CONNECTIVITY_ACTION carries the network
        // info and, when the network is lost, EXTRA_NO_CONNECTIVITY.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    @Implementation
    protected NetworkInfo getActiveNetworkInfo() {
        return sActive;
    }

    @Implementation
    protected LinkProperties getActiveLinkProperties() {
        if (sAddress == null) {
            return null;
        }
        try {
            LinkProperties properties = new LinkProperties();
            // Only one address with a /24 prefix is given here, while a device's link properties
            // also name the interface and carry routes and DNS servers.
            properties.addLinkAddress(new LinkAddress(InetAddress.getByName(sAddress), 24));
            return properties;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
