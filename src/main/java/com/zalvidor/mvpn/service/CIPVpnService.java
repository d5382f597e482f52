/*
 * Runs the VPN as an Android VpnService built on VpnStateMachine, and supplies the platform hooks
 * the state machine calls: config file generation, system properties that switch the native
 * engine, blocking permission and credential dialogs, tunnel descriptor setup and status
 * notifications. The constructor opens the IceptSocket control channel and runs it on its own
 * thread. onCreate resolves the selected VPN, onStartCommand initializes the machine, starts
 * watching the files directory and registers receivers, and onDestroy undoes these. Remote clients
 * go through VpnServiceBinder, which reaches the service only through a weak reference and fills
 * the three callback maps that the notify methods walk. ConfigObserver reacts to rewrites of
 * vpnconfig.xml by disconnecting, regenerating vpnconfig.spd, applying the new values and
 * reconnecting.
 */
package com.zalvidor.mvpn.service;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Patterns;

import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.api.Cert;
import com.zalvidor.mvpn.api.Credentials;
import com.zalvidor.mvpn.api.EventInfo;
import com.zalvidor.mvpn.api.EventInfo.VpnState;
import com.zalvidor.mvpn.api.EventInfo.VpnStatus;
import com.zalvidor.mvpn.api.IVpnCertificatesCallback;
import com.zalvidor.mvpn.api.IVpnObserverCallback;
import com.zalvidor.mvpn.api.IVpnRequestStatusCallback;
import com.zalvidor.mvpn.api.IVpnService;
import com.zalvidor.mvpn.api.StatisticInfo;
import com.zalvidor.mvpn.api.VpnRequestStatus;
import com.zalvidor.mvpn.common.VpnResolver;
import com.zalvidor.mvpn.common.WeakObjectNotFoundException;
import com.zalvidor.mvpn.confmgr.xml.MvpnXmlUtils;
import com.zalvidor.mvpn.settings.MainActivity;
import com.zalvidor.mvpn.settings.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class CIPVpnService extends VpnStateMachine {
    private static final String TAG = "MVPN_SERVICE";

    /**
     * Prefix length that convertMaskFromString returns when the mask is null or does not split
     * into four dotted parts.
     */
    private static final int DEFAULT_NETMASK = 32;

    /**
     * The same id is used to post and to cancel, so each new status notification replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = 4334;

    public static final String SETTINGS_PACKAGE = "com.zalvidor.mvpn";

    /**
     * Sent by sendPrefs after values taken from the XML config have been pushed into
     * MainApplication.
     */
    private static final String PREFERENCES_UPDATED = "com.zalvidor.mvpn.PREFERENCES_UPDATED";

    private static final String AIDL_SET_COMPLETION = "com.zalvidor.mvpn.SET_COMPLETION";

    /**
     * Extra attached to both sticky connection broadcasts sent by broadcastAME.
     */
    private static final String CONNECTION_NAME_EXTRA = "connection_name";
    private static final String CONNECTION_NAME_VALUE = "Motorola Solutions Mobile VPN";

    /**
     * Sticky broadcasts; broadcastAME removes the opposite one before sending, so only the latest
     * connection state stays sticky.
     */
    public static final String AME_VPN_CONNECTED = "com.zalvidor.intent.action.AME_VPN_CONNECTED";
    public static final String AME_VPN_DISCONNECTED = "com.zalvidor.intent.action.AME_VPN_DISCONNECTED";

    /**
     * PKCS#11 module paths written into vpnconfig-platform.spd; the non-Cryptr library is looked
     * up in the app's nativeLibraryDir first, then in /system/lib.
     */
    private static final String NON_CRYPTR_PROVIDER = "libdroidkccli.so";
    private static final String CRYPTR_PROVIDER = "/system/lib/libspgpkcs11.so";

    /**
     * Both properties are written through setSystemProperty as "1" or "0"; the always-on property
     * is only touched when the build is not post-load.
     */
    private static final String MVPN_ENABLE_SYSTEM_PROPERTY = "persist.service.mvpn.enable";
    private static final String MVPN_ALWAYS_ON_SYSTEM_PROPERTY = "persist.service.msivpn.enable";

    /**
     * Set by clearNotification. While true, the next AppNotifyTimerTask that would post a status
     * clears instead and resets this to false, so a true value holds back one notification.
     */
    private boolean mNotified = false;

    /**
     * Full text of vpnconfig.xml from the last successful loadConfigFromXml; null until the first
     * one succeeds, and a failed read leaves the previous text in place.
     */
    private String mXMLConfig;

    /**
     * Created in onCreate; isCryptr, isPostLoad, checkForMSI and the dialog helpers all
     * dereference it, so they need onCreate to have run first.
     */
    private VpnResolver selectedVpn;

    /**
     * The binder holds the service only weakly, so a binder kept by a client does not keep the
     * service object alive.
     */
    private final VpnServiceBinder mBinder = new VpnServiceBinder(this);
    /**
     * Each map is keyed by the callback's hashCode, which is returned to the client as its
     * deregistration key; registering the same object again replaces its entry. Concurrent maps
     * let binder threads register while a notify loop iterates.
     */
    ConcurrentHashMap<Integer, IVpnObserverCallback> observers = new ConcurrentHashMap<Integer, IVpnObserverCallback>();
    ConcurrentHashMap<Integer, IVpnRequestStatusCallback> mRequesters = new ConcurrentHashMap<Integer, IVpnRequestStatusCallback>();
    ConcurrentHashMap<Integer, IVpnCertificatesCallback> mCertificatesLiteners = new ConcurrentHashMap<Integer, IVpnCertificatesCallback>();

    /**
     * Gets the tunnel descriptor or a numeric error code from generateFd; checkForMSI interrupts
     * it before the process is killed.
     */
    private IceptSocket mEngine = null;

    private static final String INTERCEPTOR_UNIX_SCOKET = "iceptcontrol";

    /**
     * Created lazily in onStartCommand so repeated start commands do not register a second
     * receiver; cleared in onDestroy.
     */
    private ConnectivityChangeReceiver mCMR = null;
    private SettingsEventReceiver mSER = null;
    private OnBootEventReceiver mOBER = null;

    /**
     * Watches the app's files directory for CLOSE_WRITE and MOVED_TO, so both in-place writes and
     * files moved in are seen.
     */
    private final FileObserver mFileObserver;

    private final String mPathToWatch;

    /**
     * The control socket is opened and its thread started at construction, before onCreate; the
     * file observer is only built here and starts watching in onStartCommand.
     */
    public CIPVpnService() {
        super();
        mEngine = new IceptSocket(this);
        mPathToWatch = "/data/data/com.zalvidor.mvpn/files/";
        mFileObserver = new ConfigObserver(mPathToWatch, FileObserver.CLOSE_WRITE
                | FileObserver.MOVED_TO, this);
        mEngine.openSocket(INTERCEPTOR_UNIX_SCOKET);

        Thread t = new Thread(mEngine);
        t.start();
    }

    /**
     * Wraps one EventInfo in a list and sends that same list to every observer. A RemoteException
     * from one callback is logged and the loop goes on, so a dead client does not stop the others,
     * and its entry stays in the map.
     */
    @Override
    public void notifyObservers(int observer, int state, int status, String local, String remote,
            byte[] root_cert) {
        List<EventInfo> event = new ArrayList<EventInfo>();
        event.add(new EventInfo(observer, state, status, local, remote, root_cert));

        Iterator<Entry<Integer, IVpnObserverCallback>> iter = observers.entrySet().iterator();
        while (iter.hasNext()) {
            IVpnObserverCallback cb = iter.next().getValue();
            try {
                cb.notify(event);
            } catch (RemoteException re) {
                Log.e(TAG, "Cannot notify observer: " + re.getStackTrace());
            }
        }
    }

    /**
     * Same delivery pattern as notifyObservers: every registered requester gets the status, and
     * failures are logged per callback.
     */
    @Override
    public void notifyRequestStatus(VpnRequestStatus status) {
        Iterator<Entry<Integer, IVpnRequestStatusCallback>> iter = mRequesters.entrySet()
                .iterator();
        while (iter.hasNext()) {
            IVpnRequestStatusCallback cb = iter.next().getValue();
            try {
                cb.notify(status);
            } catch (RemoteException re) {
                Log.e(TAG, "Cannot notify request status.", re);
            }
        }
    }

    /**
     * Sends the same certificate array to every registered certificates listener, logging and
     * skipping any callback that throws.
     */
    @Override
    public void notifyCertificates(Cert[] authorities) {
        Log.i(TAG,
                String.format("Notifying %d cbs", mCertificatesLiteners.size()));
        Iterator<Entry<Integer, IVpnCertificatesCallback>> iter = mCertificatesLiteners.entrySet()
                .iterator();
        while (iter.hasNext()) {
            IVpnCertificatesCallback cb = iter.next().getValue();
            try {
                Log.i(TAG, "Notifying...");
                cb.notify(authorities);
            } catch (RemoteException re) {
                Log.e(TAG, "Cannot notify request status.", re);
            }
        }
    }

    /**
     * Called on every start command; FileObserver events then arrive on the observer's own thread
     * and go to ConfigObserver.onEvent.
     */
    private void startTracking() {
        if (mFileObserver != null) {
            mFileObserver.startWatching();
            Log.i(TAG, "Started configs tracking");
        }
    }

    private void stopTracking() {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            Log.i(TAG, "Stopped configs tracking");
        }
    }

    /**
     * Returns true only when the file was missing and was copied in full from the raw resource. An
     * existing file gives false, and a failed copy is logged and also gives false.
     */
    private Boolean recoverConfigFile(String filename, int res) {
        Boolean recovered = false;
        try {
            // Opening the file is only a probe: FileNotFoundException is the one path that leads
            // to the copy below.
            final FileInputStream fi = openFileInput(filename);
            fi.close();
        } catch (FileNotFoundException fnf) {
            final InputStream src = getApplicationContext().getResources().openRawResource(res);
            try {
                final FileOutputStream fo = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Copies in 1024-byte chunks until read returns -1, so resources of any size
                    // are copied whole.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = src.read(buf)) != -1) {
                        fo.write(buf, 0, len);
                    }
                } finally {
                    fo.close();
                }

                fo.close();
                recovered = true;
            } catch (FileNotFoundException ei) {
                Log.d(TAG, "FileNotFoundException: " + ei.getStackTrace());
            } catch (IOException ei) {
                Log.d(TAG, "IOException: " + ei.getStackTrace());
            } finally {
                try {
                    src.close();
                } catch (IOException ec) {
                    Log.d(TAG, "IOException: " + ec.getStackTrace());
                }
            }
        } catch (IOException eo) {
            Log.d(TAG, "IOException: " + eo.getStackTrace());
        }
        return recovered;
    }

    @Override
    protected void sendPrefs() {
        sendBroadcast(new Intent(PREFERENCES_UPDATED));
    }

    /**
     * Delegates to selectedVpn, so this must not run before onCreate has created it.
     */
    @Override
    protected boolean isCryptr() {
        return selectedVpn.isCryptr();
    }

    /**
     * Reads the whole file in a single read into a buffer sized from File.length and decodes it as
     * UTF-8. A count different from the length is only logged and the whole buffer is decoded
     * anyway. Any IOException, including a missing file, leaves mXMLConfig unchanged.
     */
    public void loadConfigFromXml(String xmlFileName) {
        FileInputStream fis = null;
        File in = new File(getApplicationContext().getFilesDir(), xmlFileName);
        try {
            try {
                fis = new FileInputStream(in);
                byte[] buffer = new byte[(int) in.length()];
                int bytesRead = fis.read(buffer);
                if (bytesRead != (int) in.length()) {
                    Log.w(TAG, "Number of read bytes differs from the file length");
                }
                mXMLConfig = new String(buffer, "UTF-8");
                Log.d(TAG, "XML config is loaded");
                Log.d(TAG, mXMLConfig);
            } catch (IOException e) {
                Log.d(TAG, "IOException: " + e.getStackTrace());
            } finally {
                if (fis != null)
                    fis.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e.getStackTrace());
        }
    }

    /**
     * Loads vpnconfig.xml only when no config is held yet, then converts the XML text through
     * MvpnXmlUtils and writes the result privately under the given name. A null config writes
     * nothing and only logs.
     */
    public void generateConfigFromXml(String spdConfigFileName) {
        if (mXMLConfig == null) {
            loadConfigFromXml("vpnconfig.xml");
        }
        if (mXMLConfig != null) {
            // The asset manager is handed over on every call, before generateConfig runs.
            MvpnXmlUtils.setupAssetManager(this.getApplicationContext().getAssets());
            String spdConfig = MvpnXmlUtils.generateConfig(mXMLConfig);
            FileOutputStream fos = null;
            OutputStreamWriter outputStreamWriter = null;
            try {
                fos = openFileOutput(spdConfigFileName, Context.MODE_PRIVATE);
                outputStreamWriter = new OutputStreamWriter(fos);
                outputStreamWriter.write(spdConfig);
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            } finally {
                if (outputStreamWriter != null) {
                    try {
                        outputStreamWriter.close();
                    } catch (IOException e) {
                        Log.d(TAG, "IOException: " + e.getStackTrace());
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.d(TAG, "IOException: " + e.getStackTrace());
                    }
                }
            }
            Log.d(TAG, "Write spd config\n" + spdConfig);
        } else {
            Log.e(TAG, "XML config file is not loaded\n");
        }
    }

    /**
     * Writes vpnconfig-platform.spd from the template: the PKCS#11 module path, plus a forced UDP
     * encapsulation line on post-load builds. It first makes sure vpnconfig.xml exists by copying
     * the pre-load or post-load default, and regenerates vpnconfig.spd only when that copy
     * happened; an existing XML is not regenerated here.
     */
    @Override
    protected void generateConfig() {
        String template = "Pkcs11ModulesOverride platform-p11 = { pkcs11-modules = \"%s\" }"
                + (isPostLoad() ? "\nForceUdpEncapsulationOverride encaps = { force-udp-encapsulation = true }" : "");
        String nonCryptrProvider = String.format("%s/%s", getBaseContext()
                .getApplicationInfo().nativeLibraryDir, NON_CRYPTR_PROVIDER);

        // Falls back to the system library directory when the library is not packaged in the app's
        // native directory.
        File f = new File(nonCryptrProvider);
        if (!f.exists()) {
            nonCryptrProvider = String.format("%s/%s", "/system/lib", NON_CRYPTR_PROVIDER);
        }

        Boolean recovered = isPostLoad() ?
                recoverConfigFile("vpnconfig.xml", R.raw.vpnconfig_postload) :
                recoverConfigFile("vpnconfig.xml", R.raw.vpnconfig_preload);

        if (recovered){
            generateConfigFromXml("vpnconfig.spd");
        }

        // Reloaded whether the file was just recovered or already present, so the UI-disable flag
        // and policy name pushed into MainApplication match the file on disk.
        loadConfigFromXml("vpnconfig.xml");
        if (mXMLConfig != null) {
            UIXmlConfigReader reader = new UIXmlConfigReader();
            reader.load(this.getApplicationContext(), mXMLConfig);
            final boolean disableUI = reader.getUiDisabled();
            final String policyName = reader.getPolicyName();
            MainApplication app = (MainApplication) getApplication();
            app.setDisableUI(disableUI);
            app.setPolicyName(policyName);
            sendPrefs();
            reader.unload();
            Log.d(TAG, "UI disabled initial is: " + disableUI);
        }

        FileOutputStream fos;
        try {
            fos = openFileOutput("vpnconfig-platform.spd", Context.MODE_PRIVATE);
            try {
                // The module path is chosen by the current mode: the fixed Cryptr library, or the
                // non-Cryptr library resolved above.
                fos.write(String.format(
                        template,
                        isCryptr() ? CRYPTR_PROVIDER : nonCryptrProvider)
                        .getBytes());
            } finally {
                fos.close();
            }
            fos.close();
        } catch (FileNotFoundException ei) {
            Log.d(TAG, "FileNotFoundException: " + ei.getStackTrace());
        } catch (IOException ei) {
            Log.d(TAG, "IOException: " + ei.getStackTrace());
        }
    }

    protected void setMvpnEnableProperty(boolean state) {
        setSystemProperty(MVPN_ENABLE_SYSTEM_PROPERTY, state ? "1" : "0");
    }

    /**
     * Only pre-load builds mirror the connection state into the always-on property; post-load
     * builds never write it.
     */
    @Override
    protected void setAlwaysOnConnected(boolean connected) {
        if (!isPostLoad()) {
            setSystemProperty(MVPN_ALWAYS_ON_SYSTEM_PROPERTY, connected ? "1" : "0");
        }
    }

    /**
     * Calls the static android.os.SystemProperties.set(String, String) by reflection, so the
     * object passed to invoke is ignored. Every reflective failure is logged and swallowed, so
     * callers cannot tell whether the property was set.
     */
    protected void setSystemProperty(String name, String value) {
        try {
            Class<?> systemProperties;
            systemProperties = Class.forName("android.os.SystemProperties");
            Class<?>[] paramTypes = {
                    String.class, String.class
            };
            Object[] params = {
                    name, value
            };
            Method set = systemProperties.getMethod("set", paramTypes);
            set.invoke(systemProperties, params);
            Log.d(TAG, "Property " + name + " is set to: " + value);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Error starting native services. No class");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Error starting native services. No method");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error starting native services. IllegalArgumentException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Error starting native services. IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Error starting native services. InvocationTargetException");
        }
    }

    /**
     * checkForMSI runs first and may end the process. The property is always reset to "0", so
     * enabling produces a 0-then-1 change; enabling then waits up to SOCKET_WAIT_TIMEOUT for the
     * sshengine socket and returns whether it appeared, while disabling returns true at once.
     */
    @Override
    protected boolean enableService(boolean enable) {
        checkForMSI();
        boolean result = true;
        Log.d(TAG, "Trying to control native service");
        setMvpnEnableProperty(false);
        if (enable) {
            setMvpnEnableProperty(true);
            result = waitForSocketForTimeout("sshengine", SOCKET_WAIT_TIMEOUT);
        }
        return result;
    }

    /**
     * Every start command reinitializes the machine and restarts tracking; receivers are
     * registered only on the first. Because START_STICKY lets the system restart the service with
     * a null intent, the null check makes such a restart count as not coming from boot.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkForMSI();
        Log.i(TAG, "Service is started for the first time");
        boolean fromOnBoot = false;
        if (intent != null) {
            fromOnBoot = intent.getBooleanExtra("on_boot", false);
        }
        initialize(fromOnBoot);
        startTracking();
        // KeyChainServer runs for post-load builds and for any non-Cryptr mode; pre-load Cryptr
        // runs without it.
        if (selectedVpn.isPostload() ||
                !isCryptr()) {
            Log.i(TAG, "Start Non-Cryptr service");
            startService(new Intent(this, KeyChainServer.class));
        }
        if (mCMR == null) {
            mCMR = new ConnectivityChangeReceiver(getApplicationContext(), this);
            registerReceiver(mCMR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            Log.i(TAG, "Register receiver for connection changes event");
        }
        if (mSER == null) {
            mSER = new SettingsEventReceiver(this);
            registerReceiver(mSER, new IntentFilter(
                    "com.zalvidor.intent.action.MVPN_SETTINGS_OPEN"));
            Log.i(TAG, "Register receiver for settings events");
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // through that manager reach it.
        if (mOBER == null) {
            mOBER = new OnBootEventReceiver();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
            lbm.registerReceiver(mOBER,
                    new IntentFilter("com.zalvidor.intent.action.USER_PRESENT"));
        }
        return START_STICKY;
    }

    /**
     * selectedVpn must be created before checkForMSI and checkTransferCryptr, both of which
     * dereference it; stored preferences are loaded last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setAccountmanager(AccountManager.get(this.getApplicationContext()));
        selectedVpn = new VpnResolver(this);
        checkForMSI();
        checkTransferCryptr();
        loadPrefs();
        Log.d(TAG, "Service is created");
    }

    /**
     * Compares the mode saved in pref_cryptr with the current mode. On a change it resets
     * pref_credential_path to "/0" and saves the new mode; commit writes synchronously, so the
     * change is stored before loadPrefs runs next in onCreate.
     */
    private void checkTransferCryptr() {
        Log.i(TAG, "Checking for changing Cryptr mode");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean cryptrOld = sp.getBoolean("pref_cryptr", false);
        boolean cryptrCurrent = isCryptr();
        if(cryptrOld != cryptrCurrent) {
            Log.w(TAG, "Crypt mode changed. Cryptr: "+ cryptrCurrent);
            Log.e(TAG, "Set certificate path to default!");
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pref_credential_path", "/0");
            editor.putBoolean("pref_cryptr", cryptrCurrent);
            editor.commit();
        }
    }

    /**
     * Applies only to pre-load builds: when the MSI VPN is not the selected one, it turns both
     * properties off, interrupts the engine, stops the service and kills its own process, so
     * callers do not continue past it in that case.
     */
    @Override
    protected void checkForMSI() {
        if (selectedVpn.isPreload()) {
            Log.i(TAG, "Check for MSI");
            if (!selectedVpn.isMSIVpnSelected()) {
                Log.e(TAG, "MSI VPN is not selected. Stopping!");
                setMvpnEnableProperty(false);
                setAlwaysOnConnected(false);
                if (mEngine != null) {
                    mEngine.setInterrupted(true);
                }
                stopSelf();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Receivers and the observer are released before super.cleanup and super.onDestroy, so no
     * broadcast or file event arrives during teardown.
     */
    @Override
    public void onDestroy() {
        if (mCMR != null) {
            unregisterReceiver(mCMR);
            mCMR = null;
        }
        if (mSER != null) {
            unregisterReceiver(mSER);
            mSER = null;
        }
        if (mOBER != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mOBER);
            mOBER = null;
        }
        stopTracking();
        super.cleanup();
        super.onDestroy();
        Log.d(TAG, "Service is destroyed");
    }

    /**
     * Every bind reinitializes the machine with the boot flag false and returns the single binder
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service is bound");
        initialize(false);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Service is unbound");
        // Returning false tells the system not to call onRebind when clients bind again.
        return false;
    }

    /**
     * True when the active network is connected or connecting; no active network at all gives
     * false.
     */
    @Override
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Each call creates a new Timer and posts the notification work 100 ms later on that timer's
     * thread, not the caller's.
     */
    @Override
    protected void sendAppNotification(final int resId, final VpnState state) {
        Timer timer = new Timer();
        timer.schedule(new AppNotifyTimerTask(this, resId, state), 100);
    }

    public void clearNotification(boolean markAsNotified) {
        Log.i(TAG, "Clear application notification");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotified = markAsNotified;
        nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Removing the opposite action before sending means a receiver registering later sees only the
     * latest connected or disconnected state.
     */
    private void broadcastAME(String toBoadcast, String toRemove) {
        Intent intent = new Intent();
        Intent toRemoveIntent = new Intent();
        intent.setAction(toBoadcast);
        intent.putExtra(CONNECTION_NAME_EXTRA, CONNECTION_NAME_VALUE);
        toRemoveIntent.setAction(toRemove);
        removeStickyBroadcast(toRemoveIntent);
        sendStickyBroadcast(intent);
    }

    /**
     * Maps the machine state and status to a status string and schedules a notification with it.
     * ESTABLISHED and CLOSED also send the sticky connection broadcasts. For example, CLOSED with
     * TIMEOUT shows the timeout string, and CLOSED with OK while a new password is required shows
     * the new-password string.
     */
    @Override
    public void updateApplicationState(VpnState state, VpnStatus status) {
        int resId = R.string.status_vpn_initializing;
        MainApplication app = (MainApplication) getApplication();

        switch (state) {
            case ESTABLISHED:
                broadcastAME(AME_VPN_CONNECTED, AME_VPN_DISCONNECTED);
                resId = R.string.status_vpn_connected;
                break;
            case IN_PROGRESS:
                resId = R.string.status_vpn_connecting;
                break;
            case CLOSING:
                if (app.isNewPasswordRequired()) {
                    resId = R.string.status_vpn_eap_new_password_required;
                } else {
                    resId = R.string.status_vpn_disconnecting;
                }
                break;
            case CLOSED:
                broadcastAME(AME_VPN_DISCONNECTED, AME_VPN_CONNECTED);
                // The map is rebuilt as an anonymous HashMap on every CLOSED update; a status
                // missing from it falls back to the initializing string below.
                Map<VpnStatus, Integer> ids = new HashMap<VpnStatus, Integer>() {
                    {
                        put(VpnStatus.OK, R.string.status_vpn_not_connected);
                        put(VpnStatus.TIMEOUT, R.string.status_vpn_connection_time_out);
                        put(VpnStatus.AUTHENTICATION_FAIL, R.string.status_vpn_connection_failed);
                        put(VpnStatus.GENERIC_ERROR, R.string.status_vpn_connection_failed);
                        put(VpnStatus.CONFIG_ERROR, R.string.status_vpn_configuration_error);
                        put(VpnStatus.EAP_NEW_PASSWORD_REQUIRED, R.string.status_vpn_eap_new_password_required);
                        put(VpnStatus.INTERRUPTED, R.string.status_vpn_not_connected);
                        put(VpnStatus.UNKNOWN, R.string.status_vpn_initializing);
                    }
                };
                Integer resTempId = ids.get(status);
                if (app.isNewPasswordRequired() && status == VpnStatus.OK) {
                    resId = R.string.status_vpn_eap_new_password_required;
                } else if (resTempId == null) {
                    resId = R.string.status_vpn_initializing;
                } else {
                    resId = resTempId;
                }
                break;
            default:
                // With assertions off, an unlisted state passes through with the initializing
                // string from the start of the method.
                assert false : "Unexpected notification status received";
        }
        sendAppNotification(resId, state);
    }

    /**
     * VpnService.prepare returns null when consent is already granted, which gives true with no
     * UI. Otherwise the consent intent goes to MainActivity as the vpn_access extra, and the
     * calling thread blocks under the dialog lock until MainApplication signals the dialog
     * condition.
     */
    @Override
    protected boolean prepareVpnService() {
        Intent req = VpnService.prepare(this);
        boolean ret = true;
        Log.i(TAG, "=== preparing...");
        if (req != null) {
            Log.i(TAG, "=== preparing... not null");
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("vpn_access", req);
            if (selectedVpn.isPreload()) {
                selectedVpn.markIntentAsMSIWrapper(intent);
            }
            MainApplication mainApp = (MainApplication) getApplication();
            Lock dialogLock = mainApp.getDialogLock();
            // The dialog lock is held across request, launch and wait, so the four dialog helpers
            // here never wait on MainApplication at the same time.
            dialogLock.lock();
            mainApp.requestDialog(intent, MainApplication.DialogType.TRUST_VPN_SERVICE);
            mainApp.startActivity(intent);
            try {
                Log.i(TAG, "=== waiting ");
                mainApp.awaitDialogCondition();
                Log.i(TAG, "=== done");
            } catch (InterruptedException e) {
                Log.e(TAG, "Wait for VPN permission dialog has failed", e);
            }
            // The answer is read from the extras of the same Intent handed to requestDialog; a
            // missing extra reads as 0, which counts as refusal, as it does after an interrupted
            // wait.
            int result = intent.getIntExtra("result", 0);
            Log.i(TAG, String.format("=== Result: %d", result));
            ret = (result != 0);
            dialogLock.unlock();
        }
        return ret;
    }

    /**
     * Same blocking dialog pattern as prepareVpnService; returns the result string extra, which is
     * null when no alias was supplied.
     */
    @Override
    protected String requestCertificateAlias() {
        MainApplication mainApp = (MainApplication) getApplication();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_VIEW);
        if (selectedVpn.isPreload()) {
            selectedVpn.markIntentAsMSIWrapper(intent);
        }
        Lock dialogLock = mainApp.getDialogLock();
        dialogLock.lock();
        mainApp.requestDialog(intent, MainApplication.DialogType.CERTIFICATE_SELECTION);
        mainApp.startActivity(intent);
        try {
            Log.i(TAG, "=== waiting ");
            mainApp.awaitDialogCondition();
            Log.i(TAG, "=== done");
        } catch (InterruptedException e) {
            Log.e(TAG, "Wait for certificate selection dialog has failed", e);
        }
        String result = intent.getStringExtra("result");
        Log.d(TAG, String.format("User has provided alias = (%s)", result));
        dialogLock.unlock();
        return result;
    }

    /**
     * Same blocking dialog pattern. user_id and pass are copied into the machine even when the
     * result is false, so they may be set to null.
     */
    @Override
    protected boolean requestAccountCreation() {
        MainApplication mainApp = (MainApplication) getApplication();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_VIEW);
        if (selectedVpn.isPreload()) {
            selectedVpn.markIntentAsMSIWrapper(intent);
        }
        Lock dialogLock = mainApp.getDialogLock();
        dialogLock.lock();
        mainApp.requestDialog(intent, MainApplication.DialogType.NEW_ACCOUNT_CREATION);
        mainApp.startActivity(intent);
        try {
            Log.i(TAG, "=== waiting ");
            mainApp.awaitDialogCondition();
            Log.i(TAG, "=== done");
        } catch (InterruptedException e) {
            Log.e(TAG, "Wait for certificate selection dialog has failed", e);
        }
        boolean ret = intent.getBooleanExtra("result", false);
        setUsername(intent.getStringExtra("user_id"));
        setPassword(intent.getStringExtra("pass"));
        if (ret) {
            Log.d(TAG, "Credentials provided or new account was created");
        } else {
            Log.d(TAG, "Failed to create new account");
        }
        dialogLock.unlock();
        return ret;
    }

    /**
     * Same blocking dialog pattern; success means the result extra held a non-null new password.
     */
    @Override
    protected boolean requestNewPassword() {
        MainApplication mainApp = (MainApplication) getApplication();
        boolean ret = false;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_VIEW);
        if (selectedVpn.isPreload()) {
            selectedVpn.markIntentAsMSIWrapper(intent);
        }
        Lock dialogLock = mainApp.getDialogLock();
        dialogLock.lock();
        mainApp.requestDialog(intent, MainApplication.DialogType.NEW_PASSWORD_REQUEST);
        mainApp.startActivity(intent);
        try {
            Log.i(TAG, "=== waiting ");
            mainApp.awaitDialogCondition();
            Log.i(TAG, "=== done");
        } catch (InterruptedException e) {
            Log.e(TAG, "Wait for new password dialog has failed", e);
        }
        setNewPassword(intent.getStringExtra("result"));
        if (getNewPassword() != null) {
            Log.d(TAG, "New password provided");
            ret = true;
        } else {
            Log.d(TAG, "Failed to get new password");
        }
        dialogLock.unlock();
        return ret;
    }

    /**
     * Builds the tunnel interface and hands its descriptor to the engine. Each early failure sends
     * the engine its own numeric error code and returns before clearNotification. mtu -1 keeps the
     * builder's default, and a null route array adds no routes.
     */
    @Override
    protected void generateFd(String cfgIP, String mask, int mtu, String[] addRoutes) {
        Log.i(TAG, "Setting up the tunnel.");
        if (cfgIP == null || cfgIP.equals("-1")) {
            mEngine.sendTunError(7);
            return;
        }
        Builder builder = new Builder();
        try {
            builder.addAddress(cfgIP, convertMaskFromString(mask));
            Log.i(TAG, "Adapter address is: " + cfgIP + "/" + mask);
            if (mtu != -1) {
                builder.setMtu(mtu);
                Log.i(TAG, "MTU set to " + mtu);
            }
            if (addRoutes != null) {
                for (String route : addRoutes) {
                    String[] param = route.split("/");
                    if (param.length != 2) {
                        Log.w(TAG, "Couldn't add route " + route + ". Incorrect route format.");
                    } else {
                        if (param[1].contains(".")) {
                            builder.addRoute(param[0], convertMaskFromString(param[1]));
                        } else {
                            try {
                                builder.addRoute(param[0], Integer.parseInt(param[1]));
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "Couldn't add route " + param[0] + "/" + param[1]
                                        + ". Error in subnet mask.");
                            }
                        }
                        Log.i(TAG, "Route " + param[0] + "/" + param[1] + " successfully added");
                    }
                }
            }
        } catch (IllegalArgumentException ia) {
            mEngine.sendTunError(8);
            return;
        }
        builder.setSession(getResources().getString(R.string.status_vpn_name));

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(SETTINGS_PACKAGE, SETTINGS_PACKAGE
                + ".settings.MainActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        if (selectedVpn.isPreload()) {
            selectedVpn.markIntentAsMSIWrapper(intent);
            Log.e(TAG, "Intent from MSI: " + selectedVpn.isIntentFromMsi(intent));
        }
        PendingIntent configIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                0);
        builder.setConfigureIntent(configIntent);
        ParcelFileDescriptor pfd;
        try {
            pfd = builder.establish();
            // The machine state may have changed while establish ran. Outside IN_PROGRESS,
            // ESTABLISHED and CLOSING, the new descriptor is closed and null is sent to the engine
            // instead.
            State state = getState();
            if (state != State.IN_PROGRESS &&
                    state != State.ESTABLISHED &&
                    state != State.CLOSING) {
                Log.e(TAG, "Cancelling tunnel fd: Invalid state");
                try {
                    Log.d(TAG, "Closing ParcelFileDescriptor. pfd = " + pfd);
                    pfd.close();
                    pfd = null;
                } catch (IOException e1) {
                    Log.d(TAG, "Could not close ParcelFileDescriptor", e1);
                }
            }
            mEngine.sendTun(pfd);
        } catch (IllegalArgumentException e) {
            mEngine.sendTunError(9);
            return;
        } catch (IllegalStateException e) {
            mEngine.sendTunError(10);
            return;
        } catch (SecurityException e) {
            mEngine.sendTunError(11);
            return;
        }
        // Reached only after sendTun; marking as notified makes the next pending status
        // notification clear instead of post.
        clearNotification(true);
    }

    private int convertMaskFromString(String subnetMask) {
        int ret = DEFAULT_NETMASK;
        if (subnetMask != null) {
            String[] parts = subnetMask.split("\\.");
            if (parts.length == 4) {
                int[] mask = new int[4];
                for (int idx = 0; idx < 4; idx++) {
                    mask[3 - idx] = 0;
                    mask[3 - idx] = Integer.parseInt(parts[idx]);
                }
                long result = (mask[0]) | (mask[1] << 8) | (mask[2] << 16) | (mask[3] << 24);
                int counter = 0;
                for (int idx = 0; idx < 32; idx++) {
                    if ((result & (1 << idx)) == 0) {
                        counter++;
                    } else {
                        break;
                    }
                }
                Log.i(TAG, "Subnetmask " + subnetMask + " converted to " + (32 - counter));
                ret = 32 - counter;
            }
        }
        return ret;
    }


    @Override
    protected boolean isPostLoad() {
        return selectedVpn.isPostload();
    }

    /**
     * Holds the service weakly so a pending timer does not keep it alive; once it is collected,
     * the task does nothing.
     */
    private static class AppNotifyTimerTask extends TimerTask {
        private WeakReference<CIPVpnService> mServiceRef;
        private int resId;
        private VpnState state;

        public AppNotifyTimerTask(CIPVpnService service, int resId, VpnState state) {
            this.mServiceRef = new WeakReference<CIPVpnService>(service);
            this.resId = resId;
            this.state = state;
        }

        @Override
        public void run() {
            CIPVpnService svc = null;
            try {
                svc = CIPVpnService.getCIPVpnService(mServiceRef);
            } catch (WeakObjectNotFoundException e) {
                return;
            }
            // A connected state, or a plain closed state with the not-connected string (from
            // status OK or INTERRUPTED), clears the notification instead of posting one.
            if (state == VpnState.ESTABLISHED || (resId == R.string.status_vpn_not_connected && state == VpnState.CLOSED)) {
                svc.clearNotification(false);
                return;
            }
            MainApplication mainApp = (MainApplication) svc.getApplication();
            boolean isSettingsOpen = mainApp.isSettingsOpen();
            Log.d(TAG, "Settings app is open: " + isSettingsOpen);
            // Posts only when the settings screen is not open and no suppression is pending;
            // otherwise clearing with false also resets mNotified.
            if (!isSettingsOpen && !svc.mNotified) {
                Log.i(TAG, "Send application notification");
                NotificationManager nm = (NotificationManager) svc
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent();
                intent.setClassName(SETTINGS_PACKAGE, SETTINGS_PACKAGE + ".settings.MainActivity");
                intent.setAction(Intent.ACTION_MAIN);
                if (svc.selectedVpn.isPreload()) {
                    svc.selectedVpn.markIntentAsMSIWrapper(intent);
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(svc.getBaseContext(), 0,
                        intent, 0);
                nm.notify(
                        NOTIFICATION_ID,
                        new NotificationCompat.Builder(svc)
                                .setTicker(svc.getString(resId))
                                .setSmallIcon(R.drawable.notification_icon_service)
                                .setContentTitle(svc.getString(R.string.status_vpn_name))
                                .setContentText(svc.getString(resId))
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(pendingIntent).build());
            } else {
                svc.clearNotification(false);
            }
        }
    }

    /**
     * AIDL entry point. Each call resolves the service through getServiceObject, so a collected
     * service surfaces to the client as a RemoteException instead of a null dereference.
     */
    private static class VpnServiceBinder extends IVpnService.Stub {
        private WeakReference<CIPVpnService> mServiceRef;

        public VpnServiceBinder(CIPVpnService service) {
            mServiceRef = new WeakReference<CIPVpnService>(service);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Sent by the system when the VPN permission is revoked
                case IBinder.LAST_CALL_TRANSACTION:
                    // The transaction is consumed without reading the parcel, so it never reaches
                    // the generated stub.
                    onRevoke();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * With autoconnect on, revocation turns autoconnect off through the binder's own
         * setAutoconnect; otherwise it disconnects at once.
         */
        private void onRevoke() {
            CIPVpnService svc = null;
            try {
                svc = getServiceObject();
            } catch (RemoteException e) {
                return;
            }
            if (svc.getAutoconnect() == true) {
                try {
                    setAutoconnect(false);
                } catch (RemoteException e) {
                    Log.e(TAG, "Set Autoconnect to FALSE has FAILED!", e);
                }
            } else {
                svc.disconnectNow();
            }
            return;
        }

        private CIPVpnService getServiceObject() throws RemoteException {
            CIPVpnService svc = mServiceRef.get();
            if (svc == null) {
                Log.e(TAG, "Service already removed.");
                throw new RemoteException();
            }
            return svc;
        }

        @Override
        public int setRemoteGateway(String gateway) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            return svc.setRemoteGateway(gateway);
        }

        @Override
        public int setCredentials(Credentials cred) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            return svc.setCredentials(cred);
        }

        @Override
        public int setAutoconnect(boolean enable) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            return svc.setAutoconnect(enable);
        }

        @Override
        public void getStatus() throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.getStatus();
        }

        /**
         * tunnelId is ignored; statistics are filled into the supplied object.
         */
        @Override
        public void getStatisticInfo(int tunnelId, StatisticInfo stat) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.getStatistics(stat);
        }

        @Override
        public String getRemoteGateway() throws RemoteException {
            CIPVpnService svc = getServiceObject();
            return svc.getRemoteGateway();
        }

        @Override
        public void getCredentials(Credentials cred) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.getCredentials(cred);
        }

        @Override
        public String getUserId() throws RemoteException {
            CIPVpnService svc = getServiceObject();
            return svc.getVpnUserId();
        }

        @Override
        public boolean getAutoconnect() throws RemoteException {
            CIPVpnService svc = getServiceObject();
            return svc.getAutoconnect();
        }

        @Override
        public void getCertificates() throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.getCertificates();
        }

        /**
         * The returned hashCode is the key the client later passes to deregister.
         */
        @Override
        public int register(IVpnObserverCallback cb) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.observers.put(cb.hashCode(), cb);
            return cb.hashCode();
        }

        @Override
        public void deregister(int key) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.observers.remove(key);
        }

        @Override
        public int registerRequestStatusCallback(IVpnRequestStatusCallback cb) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.mRequesters.put(cb.hashCode(), cb);
            return cb.hashCode();
        }

        @Override
        public void deregisterRequestStatusCallback(int key) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.mRequesters.remove(key);
        }

        @Override
        public int registerCertificatesCallback(IVpnCertificatesCallback callback) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.mCertificatesLiteners.put(callback.hashCode(), callback);
            return callback.hashCode();
        }

        @Override
        public void deregisterCertificatesCallback(int key) throws RemoteException {
            CIPVpnService svc = getServiceObject();
            svc.mCertificatesLiteners.remove(key);
        }

    }


    /**
     * onEvent runs on the FileObserver thread and is synchronized, so events are handled one at a
     * time. Only vpnconfig.xml reaches the reload; other names, including the vpnconfig.spd that
     * the reload itself writes in the same directory, return before connectNow.
     */
    private static class ConfigObserver extends FileObserver {
        private WeakReference<CIPVpnService> mServiceRef;
        private boolean mXmlUpdated;
        private String mPathToWatch;

        public ConfigObserver(String pathToWatch, int eventsToWatch, CIPVpnService svc) {
            super(pathToWatch, eventsToWatch);
            mServiceRef = new WeakReference<CIPVpnService>(svc);
            mPathToWatch = pathToWatch;
        }

        @Override
        public synchronized void onEvent(int event, String path) {
            Log.d(TAG, "Config event " + event + " observed at " + mPathToWatch + "/" + path);
            CIPVpnService svc = null;
            try {
                svc = CIPVpnService.getCIPVpnService(mServiceRef);
            } catch (WeakObjectNotFoundException e) {
                return;
            }
            if (path != null) {
                if (path.equals("vpnconfig.xml")) {
                    Log.d(TAG, "Updating from vpnconfig.xml");
                    // Disconnects before regenerating so the old connection does not keep running
                    // on the previous config; connectNow at the end reconnects with the new one.
                    svc.disconnectNow();
                    svc.loadConfigFromXml("vpnconfig.xml");
                    svc.generateConfigFromXml("vpnconfig.spd");
                    mXmlUpdated = true;
                } else {
                    return;
                }
            } else {
                Log.w(TAG, "Ignore null event");
                return;
            }
            if (mXmlUpdated && svc.mXMLConfig != null) {
                mXmlUpdated = false;
                UIXmlConfigReader reader = new UIXmlConfigReader();
                reader.load(svc.getApplicationContext(), svc.mXMLConfig);
                final String autoconnect = reader.getVpnEnabled();
                final String gatewayValue = reader.getVpnGatewayIP();
                final boolean disableUI = reader.getUiDisabled();
                final String policyName = reader.getPolicyName();
                final String primaryCmAddress = reader.getPrimaryCmAddress();
                final String secondaryCmAddress = reader.getSecondaryCmAddress();

                MainApplication app = (MainApplication) svc.getApplication();
                app.setDisableUI(disableUI);
                app.setPolicyName(policyName);
                app.setCmAddress(primaryCmAddress, true);
                app.setCmAddress(secondaryCmAddress, false);

                svc.sendPrefs();
                Log.d(TAG, "UI disabled status is: " + disableUI);

                reader.unload();
                Log.i(TAG, "Values from xml. Autoconnect - "
                        + autoconnect + ", gateway - " + gatewayValue);
                String gateway = gatewayValue;
                // A gateway that does not match Patterns.IP_ADDRESS, such as a host name, is
                // treated as absent, which sends control to the autoconnect-only branch.
                if (gatewayValue != null && !Patterns.IP_ADDRESS.matcher(gatewayValue).matches()) {
                    Log.w(TAG, "Wrong gateway is skipped");
                    gateway = null;
                }
                // parseBoolean is case-insensitive and returns false for null, so only a value
                // such as "true" or "TRUE" can enable autoconnect.
                Boolean autoconnectBool = Boolean.parseBoolean(autoconnect);
                Log.i(TAG,
                        String.format("+++ svc.ac=%b, xml.ac=%b", svc.getAutoconnect(), autoconnectBool));
                boolean certValid = isCertificateValid(svc);
                // Gateway and autoconnect set together, with autoconnect requiring a valid
                // certificate; gateway alone is stored as is. Autoconnect alone also requires the
                // already-stored gateway to be valid; with neither value, nothing changes.
                if (gateway != null) {
                    if (autoconnect != null) {
                        Log.d(TAG, "Setup Autoconnect and Remote Gateway from XML.");
                        svc.setAutoconnectAndRemoteGateway(
                                autoconnectBool && certValid, gateway);
                    } else {
                        Log.d(TAG, "Setup Remote Gateway from XML.");
                        svc.setRemoteGateway(gateway);
                    }
                }
                else if (autoconnect != null) {
                    Log.d(TAG, "Setup Autoconnect from XML.");

                    boolean remoteGatewayValid = svc.checkRemoteGatewayValid();
                    Log.d(TAG, "Checking for valid mRemoteGateway: " + remoteGatewayValid);
                    svc.setAutoconnect(autoconnectBool &&
                            certValid &&
                            remoteGatewayValid);
                }
                else {
                    Log.d(TAG, "Autoconnect and Remote gateway not changed.");
                }
            }
            svc.connectNow();
        }

        /**
         * Auth method 4 skips all checks. Otherwise checkCertValid must pass, and in non-Cryptr
         * mode the credential path also needs a non-empty part after its first colon: "x:alias"
         * passes, while "x" and "x:" fail.
         */
        private boolean isCertificateValid(CIPVpnService svc) {
            if (svc.getAuthMethod() != 4) {
                boolean credentialPathValid = svc.checkCertValid();
                Log.d(TAG, "Checking for valid mCredentialPath: " + credentialPathValid);
                if (credentialPathValid){
                    if (!svc.isCryptr()) {
                        String [] cred_path = svc.getCredentialPath().split(":");
                        credentialPathValid = (cred_path.length > 1 &&
                                cred_path[1] != null &&
                                !cred_path[1].isEmpty());
                        Log.d(TAG, "Checking for valid mCredentialPath alias: " +
                                credentialPathValid);
                    }
                }
                return credentialPathValid;
            }
            return true;
        }
    }

    /**
     * Turns a cleared weak reference into a checked exception, so callers can return early instead
     * of dereferencing null.
     */
    public static CIPVpnService getCIPVpnService(WeakReference<CIPVpnService> svcRef)
            throws WeakObjectNotFoundException {
        CIPVpnService svc = svcRef.get();
        if (svc == null) {
            Log.e(TAG, "VpnStateMachine object not exists.");
            throw new WeakObjectNotFoundException();
        }
        return svc;
    }

    public static class OnBootEventReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is set before signalling, so a thread that checks it instead of waiting
            // still learns the user is present; signalAll is called while holding the lock, as
            // Condition requires.
            mUserAlreadyPresent.set(true);
            mUserPresentLock.lock();
            mUserPresentCondition.signalAll();
            mUserPresentLock.unlock();
        }
    }
}
