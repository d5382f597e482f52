/*
 * Tracks the active network in three cached fields and tells CIPVpnService when a broadcast shows
 * a different link. The fields are the connected flag, the extra info and the subtype. The
 * constructor seeds the cache from the network active at creation. onReceive then compares each
 * broadcast against the cache and updates it only when it counts the network as changed. Two
 * static helpers, independent of that state, report the IPv4 address and a connection-type label
 * for any Context.
 */
package com.zalvidor.mvpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalvidor.mvpn.common.WeakObjectNotFoundException;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Extends the {@link BroadcastReceiver} class and handles when there is a change in connectivity.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Returned by getIpAddress after any reflection failure, for a null link-properties result,
     * and when no IPv4 address is found.
     */
    private static final String DEFAULT_IP_ADDRESS="127.0.0.1";
    private static final String TAG = "CIP_CONNECTR";

    /**
     * Resolved on every broadcast through CIPVpnService.getCIPVpnService. Once the referent is
     * gone, broadcasts are ignored.
     */
    private WeakReference<CIPVpnService> mServiceRef;

    private ConnectivityManager connectivityManager;

    /**
     * The cached state that onReceive compares against. mNetworkInfo can hold null, because
     * getExtraInfo returns null on some networks such as Wi-Fi.
     */
    private Boolean mActiveNetConnected = false;
    private String mNetworkInfo = "";
    /**
     * The constructor leaves this at -1, which is not a TelephonyManager subtype value. The first
     * connected broadcast with a known subtype therefore counts as a change, even on the same
     * network.
     */
    private int mNetworkSubtype = -1;

    /**
     * Stores the service reference and reads the current active network state.
     * @param service CIPVpnService object's reference
     */
    public ConnectivityChangeReceiver(Context appctx, CIPVpnService service) {
        Log.d(TAG, "Run initialization with params");
        mServiceRef = new WeakReference<CIPVpnService>(service);

        connectivityManager = (ConnectivityManager) appctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fails at construction, so onReceive can use connectivityManager without checking it for
        // null.
        if (connectivityManager == null) throw new NullPointerException();

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            mActiveNetConnected = true;
            mNetworkInfo = activeNetInfo.getExtraInfo();
            Log.i(TAG, "Active network status: " + mActiveNetConnected);
            Log.i(TAG, "Active network extra: " + mNetworkInfo);
        }

        Log.d(TAG, "Initialization completed");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Connectivity change event occurs");
        CIPVpnService service;
        try {
            // The lookup throws WeakObjectNotFoundException when the service has been collected,
            // and the broadcast is then dropped silently.
            service = CIPVpnService.getCIPVpnService(mServiceRef);
        } catch (WeakObjectNotFoundException e) {
            return;
        }

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Clears the cached state, so the next network that connects is treated as a change. Only
        // the persistence timer is scheduled here; mobility handling is not run while there is no
        // usable link, including a network that is still connecting.
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            Log.i(TAG, "No active network available");
            mActiveNetConnected = false;
            mNetworkInfo = "";
            service.schedulePersistenceTimer();
        }
        else if (!mActiveNetConnected || isActiveNetworkChanged(activeNetInfo)) {
            mActiveNetConnected = true;
            mNetworkInfo = activeNetInfo.getExtraInfo();
            mNetworkSubtype = activeNetInfo.getSubtype();
            service.schedulePersistenceTimer();
            service.handleMobility(context);
            Log.i(TAG, "Active network status: " + mActiveNetConnected);
            Log.i(TAG, "Active network extra: " + mNetworkInfo);
            Log.i(TAG, "Active network subtype: " + mNetworkSubtype);

        }
        else {
            Log.i(TAG, "Active network status: " + mActiveNetConnected);
            Log.i(TAG, "Active network extra: " + mNetworkInfo);
            Log.i(TAG, "Active network subtype: " + mNetworkSubtype);
            Log.i(TAG, "Active network new extra: " + activeNetInfo.getExtraInfo());
            Log.i(TAG, "Active network new subtype: " + activeNetInfo.getSubtype());
            Log.i(TAG, "Active network not changed, ignoring");
        }
    }

    /*
     * APN can be NULL for WIFI and not NULL for Mobile network.
     * APN can be different for different Mobile Operators.
     * In some cases APN is not available, therefore handover needed to tackle
     * the same.
     */
    private boolean isActiveNetworkChanged(NetworkInfo newNetInfo) {
        String newNetworkInfo = newNetInfo.getExtraInfo();
        int newSubtype = newNetInfo.getSubtype();

        // A null-safe comparison: null against null counts as unchanged, and null against "apnA"
        // counts as changed.
        Boolean apnChanged = newNetworkInfo == null ? mNetworkInfo != null
                             : !newNetworkInfo.equals(mNetworkInfo);
        // NETWORK_TYPE_UNKNOWN never counts as a change. With a cached extra "apnA" and LTE, a
        // broadcast with "apnA" and UNKNOWN returns false.
        Boolean subtypeChanged = newSubtype != TelephonyManager.NETWORK_TYPE_UNKNOWN ? newSubtype != mNetworkSubtype
                                 : false;

        return apnChanged || subtypeChanged;
    }

    /**
     * Gets local's IP address. Uses ConnectivityManager.getActiveLinkProperties and
     * LinkProperties.getAddresses by reflection.
     * @param ctx Context of the caller
     * @return Local's ip address if any or 127.0.0.1 otherwise.
     */
    public static String getIpAddress(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Object value;
        try {
            Class<?> connectivityClass = Class.forName("android.net.ConnectivityManager");
            Method methodLinkAddr = connectivityClass.getMethod("getActiveLinkProperties");
            value = methodLinkAddr.invoke(cm);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Error getting IP Address. No class");
            return DEFAULT_IP_ADDRESS;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Error getting IP Address. No method");
            return DEFAULT_IP_ADDRESS;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error getting IP Address. Illegal Argument");
            return DEFAULT_IP_ADDRESS;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Error getting IP Address. Illegal access");
            return DEFAULT_IP_ADDRESS;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Error getting IP Address. InvocationTargetException");
            return DEFAULT_IP_ADDRESS;
        }
        // A null result from the invoked method also ends in the fallback inside
        // formatIpAddresses.
        return formatIpAddresses(value);
    }

    private static String formatIpAddresses(Object linkedAddr) {
        if (linkedAddr != null) {
            Collection addresses;
            try {
                Class<?> lp = Class.forName("android.net.LinkProperties");
                Method method = lp.getMethod("getAddresses");
                addresses = (Collection) method.invoke(linkedAddr);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Error getting IP Address. No class");
                return DEFAULT_IP_ADDRESS;
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Error getting IP Address. No method");
                return DEFAULT_IP_ADDRESS;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Error getting IP Address. Illegal Argument");
                return DEFAULT_IP_ADDRESS;
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Error getting IP Address. Illegal access");
                return DEFAULT_IP_ADDRESS;
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Error getting IP Address. InvocationTargetException");
                return DEFAULT_IP_ADDRESS;
            }

            for (Iterator iter = addresses.iterator(); iter.hasNext(); ) {
                InetAddress address = (InetAddress) iter.next();
                String ip = address.getHostAddress();
                // Tests the textual form from getHostAddress, so IPv6 strings fail the check and
                // are skipped.
                if (InetAddressUtils.isIPv4Address(ip)) {
                    Log.i(TAG, "IP is "+ip);
                    return ip;
                }
            }
            Log.i(TAG, "IP is "+DEFAULT_IP_ADDRESS);
        }
        return  DEFAULT_IP_ADDRESS;
    }

    /**
     * Provides name of the connection type.
     * @param context Context of the caller
     * @return Name of the Connection type if exists. Null otherwise.
     */
    public static String getConnectionType(Context context) {
        String connectionType = null;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                int type = networkInfo.getType();
                int subtype = networkInfo.getSubtype();
                // These are separate ifs, but a network has only one type, so at most one of them
                // matches.
                if (type == ConnectivityManager.TYPE_BLUETOOTH) connectionType = "BLUETOOTH";
                if (type== ConnectivityManager.TYPE_WIFI) {connectionType = "WIFI";}
                if (type== ConnectivityManager.TYPE_MOBILE)
                {
                     connectionType = "MOBILE";

                     switch (subtype)
                     {
                         case TelephonyManager.NETWORK_TYPE_1xRTT:
                         case TelephonyManager.NETWORK_TYPE_CDMA:
                         case TelephonyManager.NETWORK_TYPE_EDGE:
                         case TelephonyManager.NETWORK_TYPE_IDEN:
                         case TelephonyManager.NETWORK_TYPE_GPRS:
                             connectionType = connectionType + "_2G";
                             break;

                         case TelephonyManager.NETWORK_TYPE_EHRPD:
                         case TelephonyManager.NETWORK_TYPE_EVDO_A:
                         case TelephonyManager.NETWORK_TYPE_HSPA:
                         case TelephonyManager.NETWORK_TYPE_EVDO_B:
                         case TelephonyManager.NETWORK_TYPE_HSDPA:
                         case TelephonyManager.NETWORK_TYPE_HSPAP:
                         case TelephonyManager.NETWORK_TYPE_HSUPA:
                         case TelephonyManager.NETWORK_TYPE_UMTS:
                         case TelephonyManager.NETWORK_TYPE_EVDO_0:
                             connectionType = connectionType + "_3G";
                             break;

                         case TelephonyManager.NETWORK_TYPE_LTE:
                             connectionType = connectionType + "_4G";
                             break;

                         case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                         default:
                             // Returns before the roaming check, so a mobile network with an
                             // unknown or unlisted subtype gives null even while roaming.
                             return null;
                     }

                     if (networkInfo.isRoaming()) connectionType += "_ROAMING";
                }
            }
        }
        return connectionType;
    }
}
