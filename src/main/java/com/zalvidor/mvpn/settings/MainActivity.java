/*
 * Settings screen for a VPN client: it binds to a VPN service, and to a configuration manager
 * service when the manifest flag enablePolicySelectionUI is set, shows gateway, autoconnect,
 * certificate, login and policy settings, and sends user edits back through those services. Binder
 * callbacks run off the UI thread; each keeps only a WeakReference to the activity, takes the
 * static lock mSynchronizer, and passes its data on by broadcast or by a MainActivityHandler
 * message, so widgets change on the UI thread. onStart binds, onResume registers receivers and
 * arms a dialog watchdog, onPause undoes both, and onStop deregisters callbacks by their keys and
 * unbinds.
 */
package com.zalvidor.mvpn.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.api.Cert;
import com.zalvidor.mvpn.api.Credentials;
import com.zalvidor.mvpn.api.EventInfo;
import com.zalvidor.mvpn.api.IVpnCertificatesCallback;
import com.zalvidor.mvpn.api.IVpnObserverCallback;
import com.zalvidor.mvpn.api.IVpnRequestStatusCallback;
import com.zalvidor.mvpn.api.IVpnService;
import com.zalvidor.mvpn.api.VpnRequestStatus;
import com.zalvidor.mvpn.common.Crypt;
import com.zalvidor.mvpn.common.VpnResolver;
import com.zalvidor.mvpn.common.WeakObjectNotFoundException;
import com.zalvidor.mvpn.confmgr.IMvpnCmCallback;
import com.zalvidor.mvpn.confmgr.IMvpnCmService;
import com.zalvidor.mvpn.service.KeyChainServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * MVPN Settings main activity.
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, TextView.OnEditorActionListener,
        DialogInterface.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener,
        TextWatcher, DialogInterface.OnKeyListener, AccountManagerCallback<Boolean> {

    private static final String TAG = "MVPN_SETTINGS";

    /**
     * Handler message ids.
     * @see {@link MainActivityHandler}
     */
    private static final int MSG_VPN_STATE = 1;
    /**
     * MainActivityHandler accepts MSG_VPN_STATE, MSG_CONF_MANAGER and MSG_PREF_UPDATE but does
     * nothing for them beyond the step it runs after every message; only MSG_VPN_API_CALL_RESULT
     * and MSG_VPN_CERTIFICATES carry work.
     */
    private static final int MSG_CONF_MANAGER = 2;
    private static final int MSG_PREF_UPDATE = 3;
    private static final int MSG_VPN_API_CALL_RESULT = 4;
    private static final int MSG_VPN_CERTIFICATES = 5;

    /**
     * Certificate selection delay
     */
    private static final int CERT_SELECTION_WATCHDOG_TIMEOUT_MS = 100;

    /**
     * Minimum gap in milliseconds, on the elapsedRealtime clock, between taps on tvCertDialog that
     * open the chooser. Every tap resets the reference time, so tapping steadily faster than once
     * a second opens it only on the first tap.
     */
    private static final long TVCERTDIALOG_CLICK_THRESHOLD = 1000;

    /**
     * Upper bound in seconds that run() waits on the account-removal future; if getResult gives
     * up, it throws, the catch closes the dialog, and no new account is added.
     */
    private static final long REMOVE_ACCOUNT_TIMEOUT_IN_SEC = 10;

    /* Cryptr intents */
    public final static String CONNECTION_STATE = "com.zalvidor.mvpn.connectionstate";
    /**
     * Broadcast by onStart each time the activity starts, with no extras.
     */
    public final static String SETTINGS_OPEN_ACTION = "com.zalvidor.intent.action.MVPN_SETTINGS_OPEN";
    /** Settings intents */
    public final static String EXTRA_START_ON_BOOT = "com.zalvidor.mvpn.startonboot";

    /**
     * Values held in mAuthType: it starts INVALID, takes the service's auth schema in
     * updateUICredentials, becomes CERT in activateCertificatesOnly or on any autoconnect toggle
     * without the EAP UI, and becomes LOGIN in checkAndUpdateLoginParameters.
     */
    private static final int AUTH_TYPE_INVALID = 0;
    private static final int AUTH_TYPE_CERT = 1;
    private static final int AUTH_TYPE_LOGIN = 2;

    /**
     * Built first in onCreate; its isPreload, isPostload and isCryptr answers decide whether the
     * launch is refused, which services start, whether certificates come from the service list or
     * the KeyChain cache, and which status text is shown.
     */
    private VpnResolver selectedVpn;
    /**
     * Read once from the application's manifest meta-data in onCreate; it stays false if the
     * package lookup fails or the key is absent, which hides the policy block and leaves the
     * configuration manager unstarted and unbound.
     */
    private boolean enablePolicySelectionUI = false;
    /**
     * Same source as the policy flag; when true it shows the auth-method checkbox and change-login
     * item and creates mAccountManager.
     */
    private boolean enableEapUI = false;

    /**
     * Action under which VpnObserverCallback rebroadcasts each event with the extras state and
     * status; VpnServiceReceiver reads both as ints and uses them as indexes into the VpnState and
     * VpnStatus enum values.
     */
    public static final String RECEIVE_UPDATE = "com.zalvidor.mvpn.settings.RECEIVE_UPDATE";
    /**
     * Action for configuration manager events; each sender in PolicyObserverCallback sets just one
     * of the extras policy, policies, policyUpdated or policyListUpdated, and ConfManagerReceiver
     * reads all four with null or false defaults.
     */
    public static final String CONF_MANAGER_UPDATE = "com.zalvidor.mvpn.confmgr.CONF_MANAGER_UPDATE";

    /**
     * Only listened for here; on receipt the settings visibility is reapplied and all values are
     * reloaded from the VPN service.
     */
    private static final String PREFERENCES_UPDATED = "com.zalvidor.mvpn.PREFERENCES_UPDATED";
    /**
     * Request code for the VPN-consent activity that the watchdog starts; onActivityResult hands
     * its result code to the application object.
     */
    private final static int TRUST_VPN_SERVICE_DIALOG_ID = 1;
    /**
     * Last state applied by VpnServiceReceiverRunnable; a tap on the status row opens the platform
     * VPN management dialog only while it is ESTABLISHED.
     */
    private EventInfo.VpnState mState = EventInfo.VpnState.UNKNOWN;
    private IVpnService mVpnService;
    /**
     * Both are set in the connection callbacks; onStop unbinds only when its flag is true, and
     * each is cleared again by onStop or by the matching onServiceDisconnected.
     */
    private boolean mBound = false;
    private boolean mConfMgrBound = false;
    private VpnServiceReceiver mVpnStateReceiver;
    private ConfManagerReceiver mConfManagerReceiver;
    private PreferencesUpdatedReceiver mPreferencesUpdatedReceiver;
    /**
     * Created in onCreate on the UI thread, so messages from Binder threads and runnables posted
     * by the watchdog timer run on the UI thread; onDestroy empties its queue.
     */
    private MainActivityHandler mHandler;

    /**
     * One-shot timer armed by onResume while the application object holds a dialog request;
     * onPause cancels and drops it, so the request is only acted on if the activity stays resumed
     * for the timeout.
     */
    private Timer mCertSelectionWatchdog;

    /**
     * Keys returned by the VPN service's three register calls; onStop passes them back to
     * deregister and resets them to 0 only when all three calls succeed.
     */
    private int mObserverKey = 0;
    private int mRequestStatusCallbackKey = 0;
    private int mCertificatesCallbackKey = 0;
    /**
     * Key from registerCallback on the configuration manager, passed to unregisterCallback in
     * onStop.
     */
    private int mConfMgrObserverKey;

    private EditText etSettingsGateway;
    private Switch swAutoconnect;
    private TextView tvCertDialog;
    private TextView tvSettingsChangeUsernamePassword;
    private TextView tvSettingsVpnOnOff;
    private EditText etSettingsPolicyPrimaryIp;
    private EditText etSettingsPolicySecondaryIp;
    private CheckBox cbAuthMethod;

    private NewPasswordDialog mNewPwdDialog;

    // ID of selected item in Policy list
    private int selectionPolicy;

    /**
     * Id of the certificate whose subject DN selectCertificate last displayed, or -1 when the
     * adapter gave no item at the found position.
     */
    private int selectionCert;

    // Policy configuration dialog
    private AlertDialog mPolicySelectionDialog;
    private IMvpnCmService mConfMgrService;
    private TextView tvSettingsPolicyConfigurationPolicy;
    private TextView tvSettingsPolicyCurrentPolicy;

    /**
     * Becomes true once onServiceConnected has requested status and initial settings without a
     * RemoteException; while false, the first VpnServiceReceiverRunnable does that loading itself
     * and shows the main layout.
     */
    private boolean mServiceReady = false;

    /* Certificate chooser dialog elements */
    private AlertDialog mCertDialog;
    /**
     * Header, footer and list of the certificate chooser, inflated anew each time the dialog is
     * built; the header occupies list position 0, which onCertDialogClick corrects for, and
     * deInitializeView nulls all three.
     */
    TextView mCertTextView;
    View mCertView;
    ListView mCertListView;
    private long mCertDialogLastClick;

    /**
     * Non-null only while the change-login dialog is open; onKey with BACK dismisses and nulls it,
     * and the dialog onClick routes by comparing against it.
     */
    private AlertDialog mChangeUsernamePasswordDialog;
    View mChangeUsernamePasswordView;
    private EditText etDlgUsername;
    private EditText etDlgPassword;
    private Button bDlgLogin;
    /**
     * Static so text typed into the change-login dialog outlives the activity instance and is put
     * back when onStart reopens the dialog; afterTextChanged keeps them current and onKey clears
     * them to empty strings.
     */
    private static String mDlgTmpUsername;
    private static String mDlgTmpPassword;

    /**
     * Pending service requests keyed by the id each set call returns; handleApiRequestStatus
     * removes the entry when a status with that id arrives, and a repeated id overwrites the
     * earlier type.
     */
    Map<Integer, ApiRequestType> mApiRequests = new HashMap<Integer, ApiRequestType>();
    /**
     * The one lock taken by every Binder callback, receiver, posted runnable, the watchdog and
     * onDestroy, so teardown in onDestroy never interleaves with a callback's use of the activity;
     * being static, it is shared by all instances.
     */
    private static final Object mSynchronizer = new Object();

    /**
     * Kind of request stored in mApiRequests; it only appears in the log line written when the
     * matching status arrives.
     */
    enum ApiRequestType {
        REQ_SET_RGW, REQ_SET_AUTOCONNECT, REQ_SET_CREDENTIALS
    }

    /**
     * False until MSG_VPN_CERTIFICATES delivers the first list; until then selectCertificate does
     * nothing, so a stored id is never judged missing against an empty adapter and the service
     * path is not reset to /0.
     */
    private boolean mCertListInitialized = false;
    /**
     * Set while a KeyChain alias selection is pending: a checkbox change snaps back to unchecked
     * and a tvCertDialog tap does nothing. onResume and the watchdog's certificate branch clear
     * it.
     */
    private boolean mIgnoreAuthChange = false;

    private int mAuthType = AUTH_TYPE_INVALID;

    private AccountManager mAccountManager;

    private LoginDialog mLoginDialog;

    /**
     * Counts resumes in a row that found a dialog request pending. The first two arm the watchdog
     * and raise it to 1 and 2; the third sees 2 > 1, ends the request with an empty alias and
     * resets to 0. Showing a dialog also resets it.
     */
    private int mCertWndAttempts = 0;

    // ==========================================================================
    private final IVpnObserverCallback.Stub observer = new VpnObserverCallback(this);

    /**
     * Runs on a Binder thread, so it does not touch views: each event in the list is logged and
     * rebroadcast, in order, as RECEIVE_UPDATE for VpnServiceReceiver. In isCryptr mode it then
     * asks the service for certificates, whose answer comes back through VpnCertificatesCallback.
     */
    private static class VpnObserverCallback extends IVpnObserverCallback.Stub {
        private WeakReference<MainActivity> mActivityRef;

        public VpnObserverCallback(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void notify(final List<EventInfo> events) throws RemoteException {
            // Taking the lock before resolving the reference means onDestroy, which runs under the
            // same lock, cannot tear down views between the liveness check and the use of the
            // activity.
            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    // The activity is gone, destroyed or finishing, so this batch of events is
                    // dropped rather than queued.
                    return;
                }

                for (EventInfo ei : events) {
                    final String message =
                            "EventInfo: " + "TunnelId - " + ei.getTunnelId() + ", State - " + ei.getState()
                                    + ", Status - " + ei.getStatus() + ", LocalAddress - " + ei.getLocalAddress()
                                    + ", RemoteAddress - " + ei.getRemoteAddress();
                    Log.i(TAG, message);

                    Intent intent = new Intent(RECEIVE_UPDATE);
                    intent.putExtra("state", ei.getState());
                    intent.putExtra("status", ei.getStatus());
                    activity.sendBroadcast(intent);
                }

                if (activity.selectedVpn.isCryptr()) {
                    // Request current certificates in case of new event
                    activity.mVpnService.getCertificates();
                }
            }
        }
    }

    // =========================================================================
    //
    private final IVpnRequestStatusCallback.Stub mRequestStatusCallback = new VpnRequestStatusCallback(this);

    private final IVpnCertificatesCallback.Stub mCertificatesCallback = new VpnCertificatesCallback(this);

    /**
     * Forwards the array unchanged as MSG_VPN_CERTIFICATES, since the adapter and chooser dialog
     * it feeds belong to the UI thread.
     */
    private static class VpnCertificatesCallback extends IVpnCertificatesCallback.Stub {

        private WeakReference<MainActivity> mActivityRef;

        public VpnCertificatesCallback(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void notify(Cert[] certs) throws RemoteException {
            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                Log.d(TAG, String.format("Got certificates"));
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(MSG_VPN_CERTIFICATES, certs));
            }
        }
    }

    /**
     * Receives the outcome of gateway, autoconnect and credential set calls and forwards it as
     * MSG_VPN_API_CALL_RESULT; matching against the recorded request id happens on the UI thread
     * in handleApiRequestStatus.
     */
    private static class VpnRequestStatusCallback extends IVpnRequestStatusCallback.Stub {

        private WeakReference<MainActivity> mActivityRef;

        public VpnRequestStatusCallback(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void notify(VpnRequestStatus status) throws RemoteException {
            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                Log.i(TAG, String.format("Got request status notification %s (id=%d)", status.getStatus().toString(),
                        status.getId()));
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(MSG_VPN_API_CALL_RESULT, status));
            }
        }
    }

    // ==========================================================================
    //
    private final ServiceConnection mConnection = new VPNServiceConnection(this);

    /**
     * Binding callbacks for the VPN service. On connect it registers the three callbacks, requests
     * status and the initial settings and shows the layout; on disconnect it drops the interface
     * and disables certificate selection.
     */
    private static class VPNServiceConnection implements ServiceConnection {

        private WeakReference<MainActivity> mActivityRef;

        public VPNServiceConnection(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service is disconnected");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                // Called when the service side dies while still bound; the stale interface is
                // dropped so every mVpnService null check skips remote calls, and callbacks are
                // registered anew only when onServiceConnected runs again.
                activity.mVpnService = null;
                activity.mBound = false;

                activity.tvCertDialog.setEnabled(false);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get privileged service object
            Log.i(TAG, "Service is connected");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                // The registrations precede getStatus and getCertificates because this code reads
                // their results only from those callbacks; the keys returned are what onStop
                // deregisters.
                activity.mVpnService = IVpnService.Stub.asInterface(service);
                if (activity.mVpnService != null) {
                    activity.mBound = true;

                    // Register observer and check current status
                    try {
                        activity.mObserverKey = activity.mVpnService.register(activity.observer);
                        activity.mRequestStatusCallbackKey =
                                activity.mVpnService.registerRequestStatusCallback(activity.mRequestStatusCallback);
                        activity.mCertificatesCallbackKey =
                                activity.mVpnService.registerCertificatesCallback(activity.mCertificatesCallback);
                        activity.mVpnService.getStatus();
                        activity.mServiceReady = true;
                        // isCryptr mode fetches only certificates and the autoconnect flag here;
                        // the rest loads when the certificate list arrives, through
                        // loadSettingsFromService(false). Other modes load everything at once.
                        if (activity.selectedVpn.isCryptr()) {
                            activity.mVpnService.getCertificates();
                            activity.updateUIAutoconnect();
                        }
                        if (!activity.selectedVpn.isCryptr()) {
                            activity.loadSettingsFromService(true);
                        }
                        // In most cases UI could be shown now
                        activity.setUIVisible();
                    } catch (RemoteException e) {
                        Log.e(TAG, "Error requesting status");
                        // Left false so the first VpnServiceReceiverRunnable repeats the initial
                        // loading and shows the layout.
                        activity.mServiceReady = false;
                        Log.e(TAG, "RemoteException: " + e.getStackTrace());
                    }

                    if (activity.tvCertDialog != null) {
                        activity.tvCertDialog.setEnabled(true);
                    }
                } else {
                    Log.e(TAG, "Service is null!");
                }
            }
        }
    };

    // ==========================================================================
    /* Defines callbacks for ConfigurationManager binding, passed to
     * bindService()
     */
    private final ServiceConnection mConfMgrConnection = new ConfMgrServiceConnection(this);

    /**
     * Binding callbacks for the configuration manager: on connect it registers mPolicyObserver and
     * fills the policy section from the service; on disconnect it drops the interface, which lets
     * onStart bind again.
     */
    private static class ConfMgrServiceConnection implements ServiceConnection {
        private WeakReference<MainActivity> mActivityRef;

        public ConfMgrServiceConnection(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Configuration manager service is connected");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                activity.mConfMgrService = IMvpnCmService.Stub.asInterface(service);
                if (activity.mConfMgrService != null) {
                    activity.mConfMgrBound = true;

                    // Register observer and check current status
                    try {
                        // The key is kept for unregisterCallback in onStop;
                        // updateUIPolicyConfiguration then reads the name, server addresses and
                        // last policy list from the service.
                        activity.mConfMgrObserverKey = activity.mConfMgrService.registerCallback(activity.mPolicyObserver);

                        // Load settings from service
                        activity.updateUIPolicyConfiguration();
                    } catch (RemoteException e) {
                        Log.e(TAG, "Error registering callbacks: " + e.getStackTrace());
                    }
                } else {
                    Log.e(TAG, "Service is null!");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "Configuration manager service is disconnected");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                activity.mConfMgrService = null;
                activity.mConfMgrBound = false;
            }
        }
    };

    // ==========================================================================
    /**
     * Callback which is invoked upon policy change
     */
    private final IMvpnCmCallback.Stub mPolicyObserver = new PolicyObserverCallback(this);

    /**
     * Each callback only rebroadcasts its payload as CONF_MANAGER_UPDATE with a single extra,
     * leaving the decision to ConfManagerRunnable on the UI thread; revision, list-revision and
     * error notifications are ignored.
     */
    private static class PolicyObserverCallback extends IMvpnCmCallback.Stub {
        private WeakReference<MainActivity> mActivityRef;

        public PolicyObserverCallback(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void policyReceived(String policy, long timestamp) throws RemoteException {
            Log.d(TAG, "Callback with policy received");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                // It's called not from UI thread but from the service one
                Intent intent = new Intent(CONF_MANAGER_UPDATE);
                intent.putExtra("policy", policy);
                activity.sendBroadcast(intent);
            }
        }

        @Override
        public void policyRevisionReceived(String revision, long timestamp) throws RemoteException {
        }

        @Override
        public void policyListReceived(String[] policies, long timestamp) throws RemoteException {
            Log.d(TAG, "Callback with policyList received");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                Intent intent = new Intent(CONF_MANAGER_UPDATE);
                // The array is wrapped in an ArrayList because the receiver reads it with
                // getStringArrayListExtra; ConfManagerRunnable turns it back into an array.
                intent.putStringArrayListExtra("policies", new ArrayList<String>(Arrays.asList(policies)));
                activity.sendBroadcast(intent);
            }
        }

        @Override
        public void policyListRevisionReceived(String revision, long timestamp) throws RemoteException {
        }

        @Override
        public void error(long timestamp) throws RemoteException {
        }

        @Override
        public void policyListUpdated() throws RemoteException {
            Log.d(TAG, "Callback policyListUpdated received");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                Intent intent = new Intent(CONF_MANAGER_UPDATE);
                intent.putExtra("policyListUpdated", true);
                activity.sendBroadcast(intent);
            }
        }

        @Override
        public void policyUpdated() throws RemoteException {
            Log.d(TAG, "Callback policyUpdated received");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                Intent intent = new Intent(CONF_MANAGER_UPDATE);
                intent.putExtra("policyUpdated", true);
                activity.sendBroadcast(intent);
            }
        }
    };

    // ==========================================================================
    /**
     * Override the base class callback.
     *
     * @param savedInstanceState
     *            previous saved instance data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Created before anything else because both the launch checks below and initializeView
        // consult it.
        selectedVpn = new VpnResolver(this);
        System.gc();

        try {
            // Feature flags come from the application's manifest meta-data; after a
            // NameNotFoundException both stay false.
            ApplicationInfo ai =
                    getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            enablePolicySelectionUI = bundle.getBoolean("enablePolicySelectionUI");
            enableEapUI = bundle.getBoolean("enableEapUI");
            Log.i(TAG, "Predefined settings loaded:");
            Log.i(TAG, "enablePolicySelectionUI: " + enablePolicySelectionUI);
            Log.i(TAG, "enableEapUI: " + enableEapUI);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Error in loading predefined settings");
        }

        Log.i(TAG, "Is preload: " + selectedVpn.isPreload());

        // Settings must refuse to launch in preload mode if MSI VPN is not selected
        if (selectedVpn.isPreload()) {
            Log.i(TAG, "Check for MSI");
            if (!selectedVpn.isMSIVpnSelected()) {
                Log.e(TAG, "Using non CryptR mode or MSI VPN is not selected. Stopping!");
                // finish() does not end onCreate: the method continues through super.onCreate and
                // the view and receiver setup, and only the isFinishing check further down keeps a
                // refused launch from starting services.
                finish();
            }

            Intent callerIntent = getIntent();

            /* Make sure that this activity launched from Settings only */
            if (!selectedVpn.isIntentFromMsi(callerIntent)) {
                Log.e(TAG, "Setting started not from System Settings. Stopping!");
                finish();
            }
        }

        if (selectedVpn.isPreload() && selectedVpn.isCryptr()) {
            Log.e(TAG, "Starting in Cryptr mode");
        }
        super.onCreate(savedInstanceState);
        initializeView();

        // Receive update notifications
        mVpnStateReceiver = new VpnServiceReceiver(new Handler(), this);
        // Initialize handler as the class member
        mHandler = new MainActivityHandler(this);
        // ConfManagerReceiver exists only with the policy UI; onResume and onPause register and
        // unregister it under the same flag.
        mPreferencesUpdatedReceiver = new PreferencesUpdatedReceiver(new Handler(), this);
        if (enablePolicySelectionUI) {
            mConfManagerReceiver = new ConfManagerReceiver(new Handler(), this);
        }

        // A launch refused above starts no service
        if (isFinishing()) {
            return;
        }

        /*
         * Start KeyChainServer service unless running in preloaded Cryptr mode
         */

        if (!selectedVpn.isPostload() && selectedVpn.isCryptr()) {
            // Do nothing in case of non-postloaded VPN
        } else {
            // Reached in every mode except non-postload isCryptr. isServiceRunning compares fully
            // qualified class names, so the KeyChainServer service is started only when no running
            // service has that class.
            if (!isServiceRunning("com.zalvidor.mvpn.service.KeyChainServer")) {
                ComponentName kcServiceName =
                        startService(new Intent("com.zalvidor.mvpn.service.KeyChainServer"));
                if (kcServiceName == null) {
                    Log.e(TAG, "KeyChainServer service is not started!");
                }
            }
        }

        // The VPN service is started, not only bound, so it keeps running after onStop unbinds;
        // the extra on_settings carries this package's name.
        Intent serviceIntent = new Intent("com.zalvidor.mvpn.service.cleanIVpnService");
        serviceIntent.putExtra("on_settings", "com.zalvidor.mvpn.settings");
        ComponentName service = startService(serviceIntent);
        if (service == null) {
            Log.e(TAG, "Service is not started!");
        }

        if (enablePolicySelectionUI) {
            // Started only with the policy UI on; onStart binds to it under the same flag.
            ComponentName confMgrService =
                    startService(new Intent("com.zalvidor.mvpn.confmgr.IMvpnCmService"));
            if (confMgrService == null) {
                Log.e(TAG, "Configuration manager service is not started!");
            }
        }

        if (enableEapUI) {
            // Created only in EAP mode, where the change-login dialog, the login-mode switch and
            // the account lookups use it.
            mAccountManager = AccountManager.get(getApplicationContext());
        }
        // The gateway field starts with the placeholder; setRemoteGateway replaces it once the
        // service reports a gateway, and the focus and click handlers empty it when the user
        // starts typing.
        etSettingsGateway.setText(getString(R.string.settings_address_required));
    }

    /**
     * Returns true at the first running service whose component class name equals classname
     * exactly; a short or package-only name never matches.
     */
    private boolean isServiceRunning(String classname) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (classname.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clean up when closing the activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // The whole teardown runs under mSynchronizer, so a callback already holding the lock
        // finishes before deInitializeView nulls the views it uses.
        synchronized (mSynchronizer) {
            super.onDestroy();

            // Drops queued certificate and request-status messages so none reaches the nulled
            // views.
            mHandler.removeCallbacksAndMessages(null);

            deInitializeView();

            if (mNewPwdDialog != null) {
                if (mNewPwdDialog.isShowing()) {
                    mNewPwdDialog.dismiss();
                    mNewPwdDialog = null;
                }
            }

            // Starts from the root layout; see unbindDrawables for how the tree is emptied.
            unbindDrawables(findViewById(R.id.mainActivityRootLayout));
            System.gc();
        }
    }

    /**
     * Initialize when starting the activity.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Marks settings as open in the application object; onStop sets it back to false.
        setSettingsOpen(true);

        // Starts the VPN service again when no running service has that class, before binding to
        // it.
        if (!isServiceRunning("com.zalvidor.mvpn.service.CIPVpnService")) {
            Intent serviceIntent = new Intent("com.zalvidor.mvpn.service.cleanIVpnService");
            serviceIntent.putExtra("on_settings", "com.zalvidor.mvpn.settings");
            ComponentName service = startService(serviceIntent);
            if (service != null) {
                Log.w(TAG, "Service is restarted");
            } else {
                Log.e(TAG, "Service is not restarted!");
            }
        }

        // Bind to the service
        if (!bindService(new Intent("com.zalvidor.mvpn.service.cleanIVpnService"), mConnection,
                Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "IVpnService service is not bound!");
        }

        // Bind to the service
        if (enablePolicySelectionUI && mConfMgrService == null) {
            if (!bindService(new Intent("com.zalvidor.mvpn.confmgr.IMvpnCmService"), mConfMgrConnection,
                    Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "IMvpnCmService service is not bound!");
            }
        }

        Intent notifyIntent = new Intent(SETTINGS_OPEN_ACTION);
        sendBroadcast(notifyIntent);
        Log.i(TAG, "Sending broadcast " + SETTINGS_OPEN_ACTION);

        // A change-login dialog that was open when the activity stopped or was recreated is shown
        // again, refilled from the static saved text.
        MainApplication app = (MainApplication) getApplication();
        if (app.isChangeUsernamePasswordRequested()) {
            displayChangeUsernamePasswordDialog();
        }
    }

    /**
     * Finalize when stopping the activity.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        setSettingsOpen(false);

        // mBound is cleared first; the three deregistrations run before unbinding, while the
        // interface can still be called.
        if (mBound) {
            mBound = false;

            if (mVpnService != null) {
                // Unregister observer
                try {
                    mVpnService.deregister(mObserverKey);
                    mVpnService.deregisterRequestStatusCallback(mRequestStatusCallbackKey);
                    mVpnService.deregisterCertificatesCallback(mCertificatesCallbackKey);
                    mObserverKey = 0;
                    mRequestStatusCallbackKey = 0;
                    mCertificatesCallbackKey = 0;
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception: " + e.getStackTrace());
                }

                // Unbind service
                Log.d(TAG, "Unbind service now");
                // Unbinding does not trigger onServiceDisconnected, so the interface field is
                // cleared here directly.
                unbindService(mConnection);
                mVpnService = null;
            }
        }
        if (mConfMgrBound) {
            if (mConfMgrService != null) {
                try {
                    mConfMgrService.unregisterCallback(mConfMgrObserverKey);
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception: " + e.getStackTrace());
                }

                // Unbind service
                Log.d(TAG, "Unbind configuration manager service now");
                unbindService(mConfMgrConnection);
                mConfMgrService = null;
                mConfMgrBound = false;
            }
        }

    }

    /**
     * Resume when returning to the activity.
     */
    @Override
    protected void onResume() {

        Log.d(TAG, "onResume");
        super.onResume();
        System.gc();

        // Receivers are registered only for the resumed period, so broadcasts sent while paused
        // are missed; the values are re-read from the service below to cover that gap.
        registerReceiver(mVpnStateReceiver, new IntentFilter(RECEIVE_UPDATE));
        registerReceiver(mPreferencesUpdatedReceiver, new IntentFilter(
                PREFERENCES_UPDATED));
        if (enablePolicySelectionUI) {
            registerReceiver(mConfManagerReceiver, new IntentFilter(
                    CONF_MANAGER_UPDATE));
        }
        // When still bound from an earlier start, every section is refreshed from the service; a
        // RemoteException stops the remaining refresh steps.
        if (mVpnService != null) {
            try {
                // If we are already bound to the service then check status
                mVpnService.getStatus();

                // Update all fields
                updateUIRemoteGateway();
                updateUIAutoconnect();
                updateUICredentials();
                updateUIPolicyConfiguration();
                // Request current certificates
                updateCertificatesList();

                updateUIAuthType();

            } catch (RemoteException e) {

                // Do nothing i.e. warn about uninitialized fields that aren't
                // needed
                Log.i(TAG, "Can't get status when onResume");
            }

        }

        // The application object holds one requested dialog type at a time. The watchdog acts on
        // it after CERT_SELECTION_WATCHDOG_TIMEOUT_MS; on the third consecutive resume with a
        // request still pending, it is ended with an empty result instead.
        MainApplication app = (MainApplication) getApplication();
        MainApplication.DialogType dialogType = app.getRequestedDialogType();

        if (dialogType == MainApplication.DialogType.NONE) {
            mCertWndAttempts = 0;
        } else {
            if (mCertWndAttempts > 1) {
                Log.d(TAG, "Stop trying, too many attempts");
                app.finishRequestedDialog("");
                mCertWndAttempts = 0;
                mIgnoreAuthChange = false;
            } else {
                Log.d(TAG, "Setting a timer to check if we really started CertSelection");
                mCertSelectionWatchdog = new Timer("mCertSelectionWatchdog");
                mCertSelectionWatchdog.schedule(new WatchdogTimerTask(this), CERT_SELECTION_WATCHDOG_TIMEOUT_MS);
                ++mCertWndAttempts;
            }
        }
        // Any pending alias selection counts as over on resume, so the auth checkbox and
        // tvCertDialog respond again.
        mIgnoreAuthChange = false;

        // The settings block is shown or hidden according to the application's disable-UI flag.
        Boolean settingsAllowed = !app.isDisableUI();
        applySettingsAllowed(settingsAllowed);
    }

    /**
     * Any mode other than AUTH_TYPE_CERT, including the initial INVALID, clears the cached
     * KeyChain alias first, so the text below falls back to the manage-certificate prompt. In
     * isCryptr mode the text is left to selectCertificate.
     */
    private void updateCertTextView() {

        if (mAuthType != AUTH_TYPE_CERT) {
            removeAlias();
        }

        // Show the cached certificate DN
        if (!selectedVpn.isCryptr()) {
            SharedPreferences kcSettings =
                    getSharedPreferences(KeyChainServer.KC_SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // An empty cached subject DN shows the manage-certificate prompt; otherwise the DN
            // itself is shown.
            String certDN = kcSettings.getString("cachedSubjectDN", "");
            tvCertDialog.setText(certDN.length() == 0 ? getString(R.string.settings_manage_certificate) : certDN);

            Log.i(TAG, "Current certificate DN is " + tvCertDialog.getText());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        switch (requestCode) {
        // Only the VPN-consent screen started by the watchdog uses this request code; its result
        // code is handed to the application object, which ends the pending request.
        case TRUST_VPN_SERVICE_DIALOG_ID:
            MainApplication app = (MainApplication) getApplication();
            app.finishRequestedDialog(resultCode);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Mirrors onResume: the conf manager receiver is unregistered under the same flag it was
        // registered under, since unregistering a receiver that was never registered throws.
        unregisterReceiver(mVpnStateReceiver);
        unregisterReceiver(mPreferencesUpdatedReceiver);
        if (enablePolicySelectionUI) {
            unregisterReceiver(mConfManagerReceiver);
        }
        // Cancels a watchdog that has not fired yet; onResume arms a new one if the request is
        // still pending.
        if (mCertSelectionWatchdog != null) {
            mCertSelectionWatchdog.cancel();
            mCertSelectionWatchdog = null;
        }
        System.gc();
    }

    // ==========================================================================
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    // ==========================================================================
    // Click handlers defined in the respective widgets in the XML file
    //
    public void onClick(View v) {
        // Single click entry for every widget this activity registered with setOnClickListener,
        // dispatched by view id; unknown ids are only logged in hex.
        switch (v.getId()) {
        case R.id.rlStatusVpn:
            onStatusVpnClick(v);
            break;

        case R.id.etSettingsGateway:
            onSettingsGatewayClick(v);
            break;

        case R.id.tvChangeUsernamePassword:
            onChangeUsernamePasswordClick(v);
            break;
        case R.id.tvCertDialog:
            // Example: taps at 5000 ms and 5600 ms open the chooser once, since 600 is not over
            // the threshold; a third tap at 6700 ms opens it again, because 1100 ms have passed
            // since the last tap.
            long currClickTime = SystemClock.elapsedRealtime();
            if ((currClickTime - mCertDialogLastClick) > TVCERTDIALOG_CLICK_THRESHOLD) {
                onStartCertDialogClick(v);
            }
            mCertDialogLastClick = currClickTime;
            break;

        case R.id.lrSettingsPolicyConfiguration:
            onStartPolicyDialogClick(v);
            break;

        case R.id.etSettingsPolicyPrimaryIp:
            onSettingsPolicyIpClick(v, true);
            break;

        case R.id.etSettingsPolicySecondaryIp:
            onSettingsPolicyIpClick(v, false);
            break;

        default:
            Log.d(TAG, String.format("0x%x", v.getId()));
            break;
        }
    }

    /**
     * Called for user taps and also for setChecked calls made while this listener is attached,
     * such as the CLOSED handling in VpnServiceReceiverRunnable; code that must not cause a
     * service call detaches the listener first.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged");
        switch (buttonView.getId()) {
        case R.id.swSettingsVpnOnOff:
            onSettingsVpnOnOffCheckedChanged(buttonView, isChecked);
            break;

        case R.id.cbAuthMethod:
            onAuthMethodCheckedChanged();
            break;

        default:
            break;
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "OnFocusChange() view = " + v.toString() + " hasFocus = " + hasFocus);

        switch (v.getId()) {
        case R.id.etSettingsGateway:
            onSettingsGatewayFocusChange(v, hasFocus);
            break;

        case R.id.etSettingsPolicyPrimaryIp:
            onSettingsPolicyIpFocusChange(v, hasFocus, true);
            break;

        case R.id.etSettingsPolicySecondaryIp:
            onSettingsPolicyIpFocusChange(v, hasFocus, false);
            break;
        }

    }

    /**
     * The gateway handler returns false, so the editor's default action still runs; the policy
     * address handler returns true and consumes the action.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        switch (v.getId()) {
        case R.id.etSettingsGateway:
            return onSettingsGatewayEditorAction(v, actionId, event);

        case R.id.etSettingsPolicyPrimaryIp:
            return onSettingsPolicyIpEditorAction(v, actionId, event, true);

        case R.id.etSettingsPolicySecondaryIp:
            return onSettingsPolicyIpEditorAction(v, actionId, event, false);
        }
        return false; // pass on to other listeners.
    }

    /**
     * Entries stay until a status with the same id arrives; a repeated id replaces the earlier
     * type.
     */
    private void registerApiRequest(ApiRequestType type, int reqId) {
        mApiRequests.put(reqId, type);
    }

    /**
     * Commits on Enter or Done: the keyboard is hidden and focus cleared, then the text is sent
     * only if the service is bound, the text differs from the gateway cached in the application
     * object and it matches Patterns.IP_ADDRESS, which needs four dotted octets. Otherwise the
     * service's gateway is read back into the field.
     */
    private boolean onSettingsGatewayEditorAction(TextView v, int actionId, KeyEvent event) {
        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSettingsGateway.getWindowToken(), 0);

            // Clear focus from Remote Gateway field
            etSettingsGateway.clearFocus();

            // Send Remote Gateway address to service
            if ((mVpnService != null)
                    && (!v.getText().toString()
                            .equals(((MainApplication) getApplication()).getRemoteGateway()))
                    && Patterns.IP_ADDRESS.matcher(v.getText().toString()).matches()) {
                // The switch stays disabled until MainActivityHandler handles the request's status
                // message, after which updateAutoconnectSwitch(true) re-evaluates it.
                updateAutoconnectSwitch(false);
                try {

                    int id = mVpnService.setRemoteGateway(v.getText().toString());
                    registerApiRequest(ApiRequestType.REQ_SET_RGW, id);
                    Log.d(TAG, "Remote Gateway is attempted to set to " + v.getText().toString());
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to set remote gateway: " + e.getStackTrace());
                }
            } else {
                // Or revert any changes
                if (mVpnService != null) {
                    try {
                        updateUIRemoteGateway();
                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed to revert remote gateway: " + e.getStackTrace());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same commit rule as the gateway, but the address goes to the configuration manager with null
     * in the other server's slot and is first stored in the application object, where
     * updateUIPolicyConfiguration prefers it over the service's value.
     */
    private boolean onSettingsPolicyIpEditorAction(TextView v, int actionId, KeyEvent event, boolean isPrimary) {
        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                (actionId == EditorInfo.IME_ACTION_DONE)) {
            InputMethodManager imm;
            if (isPrimary) {
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSettingsPolicyPrimaryIp.getWindowToken(), 0);
            } else {
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSettingsPolicySecondaryIp.getWindowToken(), 0);
            }

            if (isPrimary) {
                etSettingsPolicyPrimaryIp.clearFocus();
            } else {
                etSettingsPolicySecondaryIp.clearFocus();
            }

            MainApplication app = (MainApplication) getApplication();
            // Send Policy address to service
            if ((mConfMgrService != null)
                    && Patterns.IP_ADDRESS.matcher(v.getText().toString()).matches()) {
                try {

                    // Stored before the remote call, so a RemoteException still leaves the local
                    // copy set.
                    app.setCmAddress(v.getText().toString(), isPrimary);
                    if (isPrimary) {
                        mConfMgrService.setServersIp(v.getText().toString(), null);
                    } else {
                        mConfMgrService.setServersIp(null, v.getText().toString());
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to set primary ip: " + e.getStackTrace());
                }
            } else {
                if (mConfMgrService != null) {
                    try {
                        if (isPrimary)
                        {
                            etSettingsPolicyPrimaryIp.setText(mConfMgrService.getServersIp(isPrimary));
                        }
                        else
                        {
                            etSettingsPolicySecondaryIp.setText(mConfMgrService.getServersIp(isPrimary));
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed to revert " +
                                (isPrimary ? "primary" : "secondary") + " ip: " + e.getStackTrace());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Swaps the placeholder for an empty field when focus arrives and puts it back when focus
     * leaves an empty field.
     */
    private void onSettingsGatewayFocusChange(View v, boolean hasFocus) {
        if (hasFocus && etSettingsGateway.getText().toString()
                .equals(getString(R.string.settings_address_required))) {
            etSettingsGateway.setText("");
        }
        else if(!hasFocus && etSettingsGateway.getText().toString().isEmpty()){
            etSettingsGateway.setText(getString(R.string.settings_address_required));
        }
    }

    private void onSettingsPolicyIpFocusChange(View v, boolean hasFocus, boolean isPrimary) {
        if (isPrimary)
        {
            if (etSettingsPolicyPrimaryIp == null)
            {
                return;
            }
        }
        else
        {
            if (etSettingsPolicySecondaryIp == null)
            {
                return;
            }
        }
    }

    /**
     * Without the EAP UI the mode is forced to AUTH_TYPE_CERT, so every toggle is sent. The label
     * follows the new state at once, and the switch is disabled until the service answers. In EAP
     * mode with mAuthType still INVALID, nothing is sent.
     */
    private void onSettingsVpnOnOffCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "onSettingsVpnOnOffCheckedChanged");

        if (!enableEapUI) {
            mAuthType = AUTH_TYPE_CERT;
        }
        String onoff_label;
        if (isChecked) {
            onoff_label = getResources().getString(R.string.settings_vpn_on_comment);
        }
        else {
            onoff_label = getResources().getString(R.string.settings_vpn_off_comment);
        }
        tvSettingsVpnOnOff.setText(onoff_label);

        if (mAuthType == AUTH_TYPE_CERT) {
            // Send autoconnect value to service
            if (mVpnService == null) {
                Log.i(TAG, String.format("swAutoconnect: skipping checkedChanged (%b)", isChecked));
            }
            else {
                // Disable autoconnect switch while the request is pending
                updateAutoconnectSwitch(false);
                try {
                    int id = mVpnService.setAutoconnect(isChecked);
                    registerApiRequest(ApiRequestType.REQ_SET_AUTOCONNECT, id);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in mVpnService.setAutoconnect: " + isChecked, e);
                }
            }
        }
        else if (mAuthType == AUTH_TYPE_LOGIN && enableEapUI) {
            if (mVpnService == null) {
                // As above: with no service bound nothing is sent.
                Log.i(TAG, String.format("swAutoconnect: skipping checkedChanged (%b)", isChecked));
                return;
            }
            updateAutoconnectSwitch(false);

            // If EAP login mode enabled and check on then user/pass
            // must be provided
            if (isChecked) {
                // Pushes the first stored account's username and password to the service, or nulls
                // when there is none, before the autoconnect flag is sent.
                checkAndUpdateLoginParameters();
            }

            // Otherwise send autoconnect flag with no additional checks
            try {
                int id = mVpnService.setAutoconnect(isChecked);
                registerApiRequest(ApiRequestType.REQ_SET_AUTOCONNECT, id);
            } catch (RemoteException e) {
                Log.d(TAG, "RemoteException in mVpnService.setAutoconnect: " + isChecked);
            }
        }
    }

    /**
     * While an alias selection is pending the checkbox is forced back to unchecked; that
     * setChecked call re-enters this method only if the box was checked, and then returns through
     * the same branch without a state change.
     */
    private void onAuthMethodCheckedChanged() {
        Log.d(TAG, "onAuthMethodCheckedChanged");
        if (mIgnoreAuthChange) {
            cbAuthMethod.setChecked(false);
            return;
        }

        boolean checked = cbAuthMethod.isChecked();
        Log.d(TAG, "checked: " + checked);

        if (checked) {
            // Reset credentials and activate username/password instead
            activateUsernamePassword();
        } else {
            activateCertificatesOnly();
        }

        updateChangeUsernamePasswordText();
    }

    /**
     * Registered only in preload isCryptr mode; opens the platform VPN management dialog by
     * explicit class name.
     */
    private void onStatusVpnClick(View view) {
        if (mState == EventInfo.VpnState.ESTABLISHED) {
            Intent myIntent = new Intent();
            myIntent.setClassName("com.android.vpndialogs", "com.android.vpndialogs.ManageDialog");
            startActivity(myIntent);
        }
    }

    /**
     * Disabling and unchecking the checkbox first fires onAuthMethodCheckedChanged if it was
     * checked, switching to certificate mode. Non-postload isCryptr shows the service's
     * certificate list; other modes set mIgnoreAuthChange and reset the credentials, and the
     * watchdog's certificate branch is what restores tvCertDialog's click listener.
     */
    private void onStartCertDialogClick(View view) {
        if (!mIgnoreAuthChange) {
            // After showing new dialog we disabling authtype toggle
            // It will be enabled after we finish with chooser dialog (in
            // onCertDialogClick())
            enableUIAuthType(false);
            cbAuthMethod.setChecked(false);

            if (!selectedVpn.isPostload() && selectedVpn.isCryptr())
            {
                displayCertChooserDialog((CryptrCertAdapter)((MainApplication)getApplication()).getCryptrAdapter());
            }
            else {
                mIgnoreAuthChange = true;
                resetCertificateAlias();
            }
        }
    }

    /**
     * A tap on an already focused field clears the placeholder; the first tap is covered by the
     * focus handler.
     */
    private void onSettingsGatewayClick(View view) {
        if (etSettingsGateway.isFocused() &&
                etSettingsGateway.getText().toString().equals(getString(R.string.settings_address_required))) {
            etSettingsGateway.setText("");
        }
    }

    private void onStartPolicyDialogClick(View view) {
        displayPolicySelectionDialog((PolicyAdapter)((MainApplication)getApplication()).getPolicyAdapter());
    }

    private void onSettingsPolicyIpClick(View view, boolean isPrimary) {
        EditText ipField;
        if (isPrimary)
        {
            ipField = etSettingsPolicyPrimaryIp;
        }
        else
        {
            ipField = etSettingsPolicySecondaryIp;
        }
        if (ipField.isFocused() &&
                ipField.getText().toString().equals(getString(R.string.settings_address_required))) {
            ipField.setText("");
        }
    }

    public void onChangeUsernamePasswordClick(View view) {
        Log.d(TAG, "onChangeUsernamePasswordClick");
        displayChangeUsernamePasswordDialog();
    }

    // ==========================================================================
    // Setup application state and settings
    //

    private void updateAutoconnectSwitch(Boolean newState) {
        Log.d(TAG, "updateAutoconnectSwitch: " + newState);

        MainApplication app = (MainApplication) getApplication();

        // The switch is usable only when newState is true and a gateway is known; outside isCryptr
        // mode credentials are also needed: a certificate path, login mode, or autoconnect already
        // on. Example: gateway set, empty path, certificate mode, autoconnect off gives haveCreds
        // false, so the switch stays disabled.
        boolean haveRemote = (app.getRemoteGateway() != null) && (!app.getRemoteGateway().isEmpty());

        boolean haveCreds = (app.getCertPath() != null) && (!app.getCertPath().isEmpty())
                || (mAuthType == AUTH_TYPE_LOGIN) || app.getAutoconnect();

        boolean enable = selectedVpn.isCryptr() ? haveRemote : haveRemote && haveCreds;
        swAutoconnect.setEnabled(newState && enable);

        // A disabled switch also disables and empties the policy list and closes its dialog, so
        // calling this with false always clears the policy list.
        if (!swAutoconnect.isEnabled())
        {
            disableAndEmptyPolicyList();
        }

        // Without a gateway the label shows the lock text instead of the on or off comment.
        if (!haveRemote) {
            tvSettingsVpnOnOff.setText(getResources().getString(R.string.settings_vpn_lock_comment));
        }
        Log.d(TAG, "Autoconnect switch enabled: " + swAutoconnect.isEnabled());
    }

    // Enable the change username/password item only in username/password mode
    private void updateChangeUsernamePasswordText() {
        Log.d(TAG, "updateChangeUsernamePasswordText");
        if (enableEapUI) {
            final boolean upEnabled = cbAuthMethod.isChecked();

            Log.d(TAG, "updateChangeUsernamePasswordText: " + upEnabled);
            // In certificate mode the click listener is removed as well as the item being
            // disabled.
            tvSettingsChangeUsernamePassword.setOnClickListener((upEnabled) ? this : null);
            tvSettingsChangeUsernamePassword.setEnabled(upEnabled);
        }
    }

    /**
     * Initialize the widgets and connect the handlers.
     */
    private void initializeView() {
        // Write default values into the views
        setContentView(R.layout.activity_main);

        // Initialize references to all screen objects
        etSettingsGateway = (EditText) findViewById(R.id.etSettingsGateway);
        swAutoconnect = (Switch) findViewById(R.id.swSettingsVpnOnOff);
        tvCertDialog = (TextView) findViewById(R.id.tvCertDialog);
        tvSettingsVpnOnOff = (TextView) findViewById(R.id.tvSettingsVpnOnOff);
        tvSettingsPolicyConfigurationPolicy = (TextView) findViewById(R.id.tvSettingsPolicyConfigurationPolicy);
        tvSettingsPolicyCurrentPolicy = (TextView) findViewById(R.id.tvSettingsPolicyCurrentPolicy);
        etSettingsPolicyPrimaryIp = (EditText) findViewById(R.id.etSettingsPolicyPrimaryIp);
        etSettingsPolicySecondaryIp = (EditText) findViewById(R.id.etSettingsPolicySecondaryIp);
        tvSettingsChangeUsernamePassword = (TextView) findViewById( R.id.tvChangeUsernamePassword );

        LinearLayout lrSettingsPolicyConfigurationTool =
                (LinearLayout) findViewById(R.id.lrSettingsPolicyConfigurationTool);
        LinearLayout lrSettingsPolicyConfiguration =
                (LinearLayout) findViewById(R.id.lrSettingsPolicyConfiguration);

        // The policy block and the EAP block are each driven by their manifest flag: when off they
        // are hidden with GONE and get no listeners.
        lrSettingsPolicyConfigurationTool.setEnabled(enablePolicySelectionUI);
        if (enablePolicySelectionUI) {
            lrSettingsPolicyConfigurationTool.setVisibility(View.VISIBLE);
            lrSettingsPolicyConfiguration.setOnClickListener(this);

            etSettingsPolicyPrimaryIp.setKeyListener(IPAddressKeyListener.getInstance());
            etSettingsPolicyPrimaryIp.setOnEditorActionListener(this);
            etSettingsPolicyPrimaryIp.setOnClickListener(this);
            etSettingsPolicyPrimaryIp.setOnFocusChangeListener(this);

            etSettingsPolicySecondaryIp.setKeyListener(IPAddressKeyListener.getInstance());
            etSettingsPolicySecondaryIp.setOnEditorActionListener(this);
            etSettingsPolicySecondaryIp.setOnClickListener(this);
            etSettingsPolicySecondaryIp.setOnFocusChangeListener(this);

        } else {
            lrSettingsPolicyConfigurationTool.setVisibility(View.GONE);
        }
        View authMetodView = findViewById(R.id.rlAuthMethodLayout);
        View changesUsernamePasswordSeparatorView = findViewById(R.id.tvSettingsChangeUsernameSeparator);
        cbAuthMethod = (CheckBox) findViewById(R.id.cbAuthMethod);
        cbAuthMethod.setEnabled(enableEapUI);
        if (enableEapUI) {
            cbAuthMethod.setVisibility(View.VISIBLE);
            cbAuthMethod.setOnCheckedChangeListener(this);
            authMetodView.setVisibility(View.VISIBLE);
            changesUsernamePasswordSeparatorView.setVisibility(View.VISIBLE);
            tvSettingsChangeUsernamePassword.setVisibility(View.VISIBLE);
        } else {
            cbAuthMethod.setVisibility(View.GONE);
            authMetodView.setVisibility(View.GONE);
            tvSettingsChangeUsernamePassword.setVisibility(View.GONE);
            changesUsernamePasswordSeparatorView.setVisibility(View.GONE);
        }
        String version = "";
        try {
        	// The subtitle is the application_version label followed by the package versionName;
        	// if the package lookup fails it is set to an empty string.
        	version = getString(R.string.application_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Cannot set version information");
		}
        getActionBar().setSubtitle( version );

        // The status row is clickable only in preload isCryptr mode; deInitializeView removes the
        // listener under the same test.
        if (selectedVpn.isPreload() && selectedVpn.isCryptr()) {
            findViewById(R.id.rlStatusVpn).setOnClickListener(this);
        }

        // Set activity handlers for the relevant view objects
        etSettingsGateway.setKeyListener(IPAddressKeyListener.getInstance());
        etSettingsGateway.setOnEditorActionListener(this);
        etSettingsGateway.setOnClickListener(this);
        etSettingsGateway.setOnFocusChangeListener(this);

        swAutoconnect.setOnCheckedChangeListener(this);

        // Set autoconnect to disable until Gateway dialog gets populated
        updateAutoconnectSwitch(false);
        // Certificate selection stays disabled until the VPN service connects.
        tvCertDialog.setEnabled(false);
        tvCertDialog.setOnClickListener(this);
    }

    /**
     * De-Initialize the objects and unregister the handlers.
     */
    private void deInitializeView() {
        // Listeners are detached before the view fields are nulled, so no event arrives through a
        // field that is about to become null.
        if (selectedVpn.isPreload() && selectedVpn.isCryptr()) {
            findViewById(R.id.rlStatusVpn).setOnClickListener(null);
        }

        etSettingsGateway.setKeyListener(null);
        etSettingsGateway.setOnEditorActionListener(null);
        etSettingsGateway.setOnClickListener(null);
        etSettingsGateway.setOnFocusChangeListener(null);

        swAutoconnect.setOnCheckedChangeListener(null);

        tvSettingsChangeUsernamePassword.setOnClickListener( null );

        // The certificate adapter is held by the application object, not by this activity, so its
        // contents are cleared here when the screen goes away.
        CryptrCertAdapter adapter = (CryptrCertAdapter)((MainApplication)getApplication()).getCryptrAdapter();
        if (adapter != null) {
            adapter.clearAdapter();
        }

        if (enablePolicySelectionUI) {
            LinearLayout lrSettingsPolicyConfiguration =
                    (LinearLayout) findViewById(R.id.lrSettingsPolicyConfiguration);
            lrSettingsPolicyConfiguration.setOnClickListener(null);

            etSettingsPolicyPrimaryIp.setOnEditorActionListener(null);
            etSettingsPolicyPrimaryIp.setOnClickListener(null);
            etSettingsPolicyPrimaryIp.setOnFocusChangeListener(null);

            etSettingsPolicySecondaryIp.setOnEditorActionListener(null);
            etSettingsPolicySecondaryIp.setOnClickListener(null);
            etSettingsPolicySecondaryIp.setOnFocusChangeListener(null);
        }

        // NOTE: Don't leave any code to invoke notification callbacks
        // after this point, because it may lead to unpredictable behavior
        tvSettingsChangeUsernamePassword = null;
        etSettingsGateway = null;
        swAutoconnect = null;
        tvCertDialog = null;
        tvSettingsVpnOnOff = null;

        cbAuthMethod = null;

        mCertTextView = null;
        mCertView = null;
        mCertListView = null;
    }

    /**
     * Recursively clears each background's drawable callback and empties every ViewGroup below the
     * root, skipping AdapterView, whose removeAllViews is unsupported and whose children belong to
     * its adapter.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * The {@link #BroadcastReceiver} use to receive the MSPE Broadcast messages
     * from the service.
     */
    final static private class VpnServiceReceiver extends BroadcastReceiver {

        /**
         * Created on the UI thread in onCreate; state changes are posted to it.
         */
        private Handler handler;
        private WeakReference<MainActivity> mActivityRef;

        /**
         * Constructor.
         *
         * @param h
         *            handler to post state updates to
         */
        public VpnServiceReceiver(Handler h, MainActivity activity) {
            handler = h;
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are checked as enum indexes before use, so an out-of-range value is
            // logged and dropped instead of throwing ArrayIndexOutOfBoundsException.
            if (intent != null) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                if ((action != null) && (extras != null)) {
                    if (action.equals(RECEIVE_UPDATE)) {
                        int stateIndex = extras.getInt("state");
                        int statusIndex = extras.getInt("status");
                        EventInfo.VpnState[] states = EventInfo.VpnState.values();
                        EventInfo.VpnStatus[] statuses = EventInfo.VpnStatus.values();
                        // Example: with five VpnState constants, state index 5 or -1 is rejected,
                        // while 0 to 4 pass.
                        if (stateIndex < 0 || stateIndex >= states.length
                                || statusIndex < 0 || statusIndex >= statuses.length) {
                            Log.w(TAG, "Ignoring update with unknown state " + stateIndex + " or status " + statusIndex);
                            return;
                        }
                        synchronized (MainActivity.mSynchronizer) {
                            MainActivity activity = null;
                            try {
                                activity = getMainActivity(mActivityRef);
                            } catch (WeakObjectNotFoundException e) {
                                return;
                            }

                            // Retrieve all the necessary data from the Intent and
                            // launch the activity
                            Runnable stateRunnable =
                                    new VpnServiceReceiverRunnable(activity, states[stateIndex], statuses[statusIndex]);
                            handler.post(stateRunnable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives changes in the configuration manager preferences. As those changes are received from a different thread,
     * sending the intent is needed. In the ui thread, the receiver is notified.
     */
    final static private class ConfManagerReceiver extends BroadcastReceiver {
        // Private member variables
        private Handler mHandler;
        private WeakReference<MainActivity> mActivityRef;

        /**
         * Constructor.
         *
         * @param handler
         *            the handler
         */
        public ConfManagerReceiver (Handler handler, MainActivity activity) {
            mHandler = handler;
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                if (intent != null) {
                    String action = intent.getAction();
                    if ((action != null) && (action.equals(CONF_MANAGER_UPDATE))) {
                        // Retrieve all the necessary data from the Intent and
                        // launch the activity
                        ConfManagerRunnable policyUpdater =
                                new ConfManagerRunnable(activity, intent.getStringArrayListExtra("policies"), intent
                                        .getStringExtra("policy"), intent.getBooleanExtra("policyUpdated", false),
                                        intent.getBooleanExtra("policyListUpdated", false));
                        mHandler.post(policyUpdater);
                    }
                }
            }
        }
    }

    /**
     * Applies a configuration manager update on the UI thread: a new policy list, a received
     * policy, or the notice that the policy or the list was updated.
     */
    final static private class ConfManagerRunnable implements Runnable {

        private WeakReference<MainActivity> mActivityRef;
        private ArrayList<String> mPolicies;
        private String mPolicy;
        private boolean mPolicyUpdated;
        private boolean mPolicyListUpdated;

        public ConfManagerRunnable(MainActivity activity, ArrayList<String> policies, String policy,
                boolean policyUpdated, boolean policyListUpdated) {
            mActivityRef = new WeakReference<MainActivity>(activity);
            mPolicies = policies;
            mPolicy = policy;
            mPolicyUpdated = policyUpdated;
            mPolicyListUpdated = policyListUpdated;
        }

        public void run() {
            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                // The four parts are independent and applied in a fixed order: list, received
                // policy, then the two update notices; an intent from PolicyObserverCallback sets
                // only one of them.
                if (mPolicies != null) {
                    activity.updatePolicies(mPolicies.toArray(new String[mPolicies.size()]));
                }
                if (mPolicy != null) {
                    activity.updatePolicy(mPolicy);
                }
                if (mPolicyUpdated) {
                    activity.setPolicy();
                }
                if (mPolicyListUpdated) {
                    activity.setPolicyList();
                }
            }
        }
    }

    /**
     * Receives preference updated event.
     */
    private static class PreferencesUpdatedReceiver extends BroadcastReceiver {
        // Private member variables
        private Handler mHandler;
        private WeakReference<MainActivity> mActivityRef;

        /*
         * Constructor.
         */
        public PreferencesUpdatedReceiver(Handler handler, MainActivity activity) {
            mHandler = handler;
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Got broadcast PREFERENCES_UPDATED");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                if (intent != null) {
                    String action = intent.getAction();
                    if ((action != null) && (action.equals(PREFERENCES_UPDATED))) {
                        PreferencesUpdatedRunnable updateScreen =
                                new PreferencesUpdatedRunnable(activity);
                        mHandler.post(updateScreen);
                    }
                }
            }
        }
    }

    private static class PreferencesUpdatedRunnable implements Runnable {

        private WeakReference<MainActivity> mActivityRef;

        /**
         * Constructor.
         */
        public PreferencesUpdatedRunnable(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        /**
         * Run function for this runnable.
         */
        public void run() {
            Log.i(TAG, "PreferencesUpdatedRunnable: About to update settings");

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                MainApplication app = (MainApplication)activity.getApplication();

                Boolean settingsAllowed = !app.isDisableUI();

                // This runs on the UI thread, where runOnUiThread in applySettingsAllowed runs the
                // visibility change at once, before the reload from the service.
                activity.applySettingsAllowed(settingsAllowed);
                activity.loadSettingsFromService(true);
            }
        }
    }

    final static private class SettingsAllowedRunnable implements Runnable {

        private boolean mAllowed;
        private WeakReference<MainActivity> mActivityRef;

        public SettingsAllowedRunnable(MainActivity activity, boolean allowed) {
            mAllowed = allowed;
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        public void run() {
            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                // The layouts are looked up on each run rather than held; a null lrSettings means
                // the content view is already gone, and nothing is changed.
                LinearLayout settingsLayout = (LinearLayout) activity.findViewById(R.id.lrSettings);
                LinearLayout settingsPolicyAddresses = (LinearLayout) activity.findViewById(R.id.lrSettingsPolicyAddresses);
                LinearLayout settingPolicyConfiguration = (LinearLayout) activity.findViewById(R.id.lrSettingsPolicyConfiguration);

                if (settingsLayout == null)
                {
                    Log.d(TAG, "lrSettings already destroyed. Break.");
                }
                else if (!mAllowed) {
                    // Hiding also removes the policy-configuration click listener and, for each
                    // address field, clears focus and hides the keyboard.
                    Log.i(TAG, "Hide settings by config");
                    settingsLayout.setVisibility(View.GONE);
                    settingsLayout.setEnabled(false);
                    if (activity.enablePolicySelectionUI) {
                        settingsPolicyAddresses.setVisibility(View.GONE);
                        settingsPolicyAddresses.setEnabled(false);
                        settingPolicyConfiguration.setOnClickListener(null);
                    }

                    // hide keyboards and clear focuses
                    if (activity.etSettingsGateway != null) {
                        Log.d(TAG, "Clearing focus from EditText");
                        activity.etSettingsGateway.clearFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.etSettingsGateway.getWindowToken(), 0);
                    }
                    if (activity.etSettingsPolicyPrimaryIp != null) {
                        Log.d(TAG, "Clearing focus from EditText");
                        activity.etSettingsPolicyPrimaryIp.clearFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.etSettingsPolicyPrimaryIp.getWindowToken(), 0);
                    }
                    if (activity.etSettingsPolicyPrimaryIp != null) {
                        Log.d(TAG, "Clearing focus from EditText");
                        activity.etSettingsPolicySecondaryIp.clearFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.etSettingsPolicySecondaryIp.getWindowToken(), 0);
                    }
                } else {
                    // Unhiding does not reattach the policy-configuration click listener;
                    // enablePolicyList does that when the list is enabled.
                    Log.i(TAG, "Unhide settings by config");
                    settingsLayout.setVisibility(View.VISIBLE);
                    settingsLayout.setEnabled(true);
                    if (activity.enablePolicySelectionUI) {
                        settingsPolicyAddresses.setVisibility(View.VISIBLE);
                        settingsPolicyAddresses.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Handler for ui commands.
     */
    final static private class MainActivityHandler extends Handler {
        private WeakReference<MainActivity> mActivityRef;

        /**
         * Constructor.
         */
        public MainActivityHandler(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        /**
         * Routine when a message is recieved.
         *
         * @param msg
         *            the msg
         */
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, String.format("Handling message %d", msg.what));

            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                switch (msg.what) {
                // Status of a set call reported by VpnRequestStatusCallback.
                case MSG_VPN_API_CALL_RESULT: {
                    VpnRequestStatus status = (VpnRequestStatus) msg.obj;
                    activity.handleApiRequestStatus(status);
                    break;
                }
                case MSG_VPN_CERTIFICATES: {
                    Cert[] certs = (Cert[]) msg.obj;
                    // The list is marked initialized before the adapter is refilled, so the
                    // selectCertificate calls reached through loadSettingsFromService and
                    // updateCertificatesList can match the stored id. A chooser recorded as open
                    // is rebuilt only when none is showing.
                    activity.setCertificateListUpdated(true);
                    activity.tvCertDialog.setEnabled(true);
                    activity.getCryptrCertAdapter().updateCertificateList(certs);

                    // Show certificate selection dialog
                    MainApplication app = (MainApplication) activity.getApplication();
                    if (app.isCryptrCertSelectionOpen()) {
                        activity.displayCertChooserDialog(activity.getCryptrCertAdapter());
                    }
                    activity.loadSettingsFromService(false);
                    activity.updateCertificatesList();
                    break;
                }
                case MSG_VPN_STATE:
                case MSG_CONF_MANAGER:
                case MSG_PREF_UPDATE:
                    break;
                default:
                    Log.e(TAG, String.format("Handled UNKNOWN message %d", msg.what));
                }
                // Runs after every message, unknown ones included, re-enabling the switch that a
                // pending request disabled, provided the gateway and credential rules allow it.
                activity.updateAutoconnectSwitch(true);
            }
        }
    }

    // ==========================================================================
    // Policy selection
    //

    private void updatePolicies(String[] policies) {
        // The new list goes into the shared adapter, the selection row is enabled unless the UI is
        // disabled, and the list is stored in the application object.
        Log.d(TAG, "Update policies");
        if (enablePolicySelectionUI) {
            MainApplication app = (MainApplication) getApplication();
            PolicyAdapter policyAdapter = (PolicyAdapter) app.getPolicyAdapter();
            policyAdapter.updatePolicies(policies);

            enablePolicyList();

            // Policy list were updated -> save old versions in memory
            ((MainApplication) getApplication()).setPolicies(policies);
        }
    }

    private void updatePolicy(String policy) {
        Log.d(TAG, "Update policy");
        if (enablePolicySelectionUI) {
            // Apply policy through the configuration manager
            if (mConfMgrService != null) {
                try {
                    // The policy text is handed to the configuration manager as XML; a
                    // RemoteException is only logged.
                    mConfMgrService.updateConfigFileFromXml( policy );
                } catch ( RemoteException e ) {
                    Log.e(TAG, "Update policy failed: " + e.getStackTrace());
                }
            }
        }
    }

    private void setPolicyList() {
        Log.d(TAG, "Set policy list");
        if (enablePolicySelectionUI) {
            try {
                updateUIPolicyConfiguration();
                enablePolicyList();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to update policy list: " + Log.getStackTraceString(e));
            }
        }
    }

    private void setPolicy() {
        Log.d(TAG, "Set policy list");
        if (enablePolicySelectionUI) {
            try {
                updateUIPolicyConfiguration();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to update policy: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Marks the item in the adapter and shows its name as the current policy;
     * onPolicySelectionDialogClick then requests it from the configuration manager.
     */
    private void selectPolicy(int pos) {
        if (enablePolicySelectionUI) {
            MainApplication app = (MainApplication) getApplication();
            PolicyAdapter policyAdapter = (PolicyAdapter)app.getPolicyAdapter();
            String policy = policyAdapter.getItemName(pos);
            Log.d(TAG, "Select policy '" + policy + "'");

            policyAdapter.setSelected(pos);

            tvSettingsPolicyCurrentPolicy.setText(policy);
        }
    }

    // ============================================================================
    // Certificates
    //
    private void updateCertificatesList() {
        // Non-postload isCryptr: the stored id is selected from the service's list and the
        // certificate row is shown and enabled. Other modes show the KeyChain cache through
        // updateCertTextView.
        if (!selectedVpn.isPostload() && selectedVpn.isCryptr())
        {
            CryptrCertAdapter certAdapter = (CryptrCertAdapter) ((MainApplication) getApplication()).getCryptrAdapter();

            Log.d(TAG, String.format("selecting certificate id=%d/%d",
                    ((MainApplication) getApplication()).getCertId(),
                    certAdapter.getCount()));

            selectCertificate(((MainApplication) getApplication()).getCertId());

            tvCertDialog.setVisibility(View.VISIBLE);
            findViewById(R.id.tvSettingsDeviceCertificate).setVisibility(View.VISIBLE);
            findViewById(R.id.tvSettingsDeviceCertificateSeparator).setVisibility(View.VISIBLE);
            tvCertDialog.setEnabled(true);
        }
        else
        {
            updateCertTextView();
        }
    }

    /**
     * Linear search of the adapter for a Cert with the given id, returning its position; -1 when
     * the adapter is null or no non-null item matches. Example: items with ids 7, 3, 9 and certId
     * 9 give 2.
     */
    private int findCertId(int certId)
    {
        CryptrCertAdapter adapter = (CryptrCertAdapter)((MainApplication)getApplication()).getCryptrAdapter();
        if (adapter != null) {
            for (int i=0; i<adapter.getCount(); i++) {
                Cert c = (Cert)adapter.getItem(i);
                if (c != null) {
                    int currentId = c.getId();
                    if (certId == currentId) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private void selectCertificate(int certId) {
        // Does nothing until the first list has arrived.
        if (mCertListInitialized) {
            int selItem = findCertId(certId);
            // let it set to null anyway and show No certificate selected
            if (selItem < 0)
            {
                // An id absent from the list resets the service's certificate path to /0, writing
                // only when it differs, and shows the certificate-required text.
                if (mVpnService != null) {
                    try {
                        Credentials cred = new Credentials();
                        mVpnService.getCredentials(cred);
                        String old_path = cred.getCertificatePath();

                        // Set certificate path to "/0"
                        if (!"/0".equals(old_path)) {
                            cred.setCertificatePath("/0");
                            mVpnService.setCredentials(cred);
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "Couldn't set certificate");
                    }
                }
                tvCertDialog.setText(getString(R.string.settings_certificate_required));
            }
            else
            {
                CryptrCertAdapter adapter = (CryptrCertAdapter)((MainApplication)getApplication()).getCryptrAdapter();
                final Cert cert = (Cert)adapter.getItem(selItem);
                tvCertDialog.setText(cert == null ? getString(R.string.settings_certificate_required): cert.getSubjectDN());
                selectionCert = (cert == null) ? -1 : cert.getId();
            }
        }
    }

    // =======================================================================
    // Read various data from the service

    /**
     * Request all the data from the service and update the UI accordingly.
     */
    private void loadSettingsFromService(boolean cert_already_checked) {
        // Refreshes gateway, credentials, policy and, in EAP mode, the auth type; autoconnect is
        // re-read only when cert_already_checked is true, which the certificate-list path passes
        // as false. A RemoteException skips the remaining steps.
        Log.d(TAG, "loadSettingsFromService");

        if (mVpnService == null) {
            Log.d(TAG, "VpnService is null. Abort loadSettingsFromService");
        } else {
            try {
                updateUIRemoteGateway();
                if (cert_already_checked)
                {
                    updateUIAutoconnect();
                }
                updateUICredentials();
                updateUIPolicyConfiguration();
                if (enableEapUI)
                {
                    updateUIAuthType();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error loading values from service: " + e.getStackTrace());
            }
        }
    }

    private void setRemoteGateway(String gw) {

        if (etSettingsGateway == null) {
            Log.w(TAG, "Remote Gateway TextView uninitialized");
        }
        else {
            /* Detach listeners */
            etSettingsGateway.setKeyListener(null);
            etSettingsGateway.setOnEditorActionListener(null);
            etSettingsGateway.setOnClickListener(null);
            etSettingsGateway.setOnFocusChangeListener(null);

            // A null or empty gateway shows the placeholder, so the field never shows a blank
            // value.
            if ((gw == null) || (gw.length() == 0)) {
                String actReq = getString(R.string.settings_address_required);
                etSettingsGateway.setText(actReq);
            }
            else {
                etSettingsGateway.setText(gw);
            }

            /* Attach events back */
            etSettingsGateway.setKeyListener(IPAddressKeyListener.getInstance());
            etSettingsGateway.setOnEditorActionListener(this);
            // Clear text in edit box when user touches it
            etSettingsGateway.setOnClickListener(this);
            etSettingsGateway.setOnFocusChangeListener(this);
        }

    }

    /**
     * mAuthType follows the service's schema and is left unchanged for any other schema. The path
     * is read as prefix:id: /0:12 stores id 12 and the path, /0:x stores -1 with the path, and /0
     * with no colon stores -1 and an empty path. A null path leaves the stored values as they
     * were.
     */
    private void updateUICredentials() throws RemoteException {
        MainApplication app = (MainApplication) getApplication();
        String path = null;

        if (mVpnService != null) {
            Credentials cred = new Credentials();
            mVpnService.getCredentials(cred);
            path = cred.getCertificatePath();

            int schema = cred.getAuthSchema();
            switch( schema ) {
                case Credentials.AUTH_SCHEMA_LOGIN:
                    mAuthType = AUTH_TYPE_LOGIN;
                    break;
                case Credentials.AUTH_SCHEMA_CERTIFICATE:
                    mAuthType = AUTH_TYPE_CERT;
                    break;
             }

            Log.i(TAG, "Certificate path from service is:  " + path);
            Log.i(TAG, "Auth schema from service is:  " + schema);
        }

        if (path != null) {

            String[] parsedPath = path.split(":");

            if (parsedPath.length > 1) {
                int id;
                try {
                    id = Integer.parseInt(parsedPath[1]);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "ID is not integer");
                    id = -1;
                }

                app.setCertId(id);
                app.setCertPath(path);
                Log.i(TAG, "Certificate path is set to " + path);
            } else {
                app.setCertId(-1);
                app.setCertPath("");

                Log.i(TAG, "Incorrect certificate path.");
            }
        }

        // Select certificates if cryptr mode is on
        if (selectedVpn.isCryptr()) {
            selectCertificate(((MainApplication) getApplication()).getCertId());
        }
        // Ends by refreshing the certificate text and the switch, since both depend on the path
        // and auth type just stored.
        updateCertTextView();
        updateAutoconnectSwitch(true);
    }

    /**
     * Reads the schema again and sets the checkbox with its listener detached, so reflecting the
     * service does not trigger activateUsernamePassword or activateCertificatesOnly.
     */
    private void updateUIAuthType() throws RemoteException {

        if (enableEapUI) {
            Credentials cred = new Credentials();
            mVpnService.getCredentials(cred);
            int authschema = cred.getAuthSchema();

            // Reset listener to not fall into event loop
            cbAuthMethod.setOnCheckedChangeListener(null);

            // do not change check state with user interaction
            cbAuthMethod.setChecked(authschema == Credentials.AUTH_SCHEMA_LOGIN);

            // clean up certificate from KeyChainServer
            if (authschema != Credentials.AUTH_SCHEMA_CERTIFICATE) {
                removeAlias();
            }

            // return listener back
            cbAuthMethod.setOnCheckedChangeListener(this);
            updateAutoconnectSwitch(true);
            updateChangeUsernamePasswordText();
        }
    }

    /**
     * Has no effect without the EAP UI, where the checkbox is hidden.
     */
    private void enableUIAuthType(boolean enable) {
        if (enableEapUI) {
            cbAuthMethod.setEnabled(enable);
        }
    }

    /**
     * The listener is detached around setChecked so that showing the service value does not send
     * it back as a new setAutoconnect request; the previous state is used only in the log.
     */
    private void updateUIAutoconnect() throws RemoteException {
        Log.d(TAG, "updateUIAutoconnect");
        boolean autoconnect = mVpnService.getAutoconnect();
        final boolean previousAutoconnect = swAutoconnect.isChecked();

        MainApplication app = (MainApplication) getApplication();
        // Clear autoconnect listener to allow programmatic adjusting
        swAutoconnect.setOnCheckedChangeListener(null);
        swAutoconnect.setChecked(autoconnect);
        swAutoconnect.setOnCheckedChangeListener(this);

        // Update the label from the autoconnect value read from the service
        tvSettingsVpnOnOff.setText(autoconnect ?
                getResources().getString(R.string.settings_vpn_on_comment) :
                getResources().getString(R.string.settings_vpn_off_comment));

        app.setAutoconnect(autoconnect);
        Log.i(TAG, "Autoconnect is set to " + autoconnect + " (previous state is: "
                    + previousAutoconnect + "). Changed: " + (autoconnect != previousAutoconnect));
    }

    /**
     * The gateway is cached in the application object; the editor handler compares new input
     * against that copy to decide whether to send it.
     */
    private void updateUIRemoteGateway() throws RemoteException {
        // Request remote gateway from service
        String gateway = mVpnService.getRemoteGateway();
        setRemoteGateway(gateway);
        ((MainApplication) getApplication()).setRemoteGateway(gateway);
        Log.i(TAG, "Remote gateway is set to " + gateway);
        updateAutoconnectSwitch(true);
    }

    /**
     * Merges local and service values: a service name of default yields to a locally stored name,
     * and locally stored server addresses win and are pushed to the service, otherwise the
     * service's addresses are shown. Without a connected manager only the open-dialog check at the
     * end runs.
     */
    private void updateUIPolicyConfiguration() throws RemoteException {
        if (enablePolicySelectionUI) {
            String name = null;
            String primaryIp = null;
            String secondaryIp = null;
            String[] policies = null;
            MainApplication app = (MainApplication) getApplication();
            PolicyAdapter policyAdapter = (PolicyAdapter) app.getPolicyAdapter();

            // Load settings from service
            if (mConfMgrService != null) {
                // Get policy name
                if (mConfMgrService.getPolicyName().equals("default") && app.getPolicyName() != null)
                {
                    // Load local value
                    name = app.getPolicyName();
                }
                else
                {
                    name = mConfMgrService.getPolicyName();
                }

                // Primary IP is locally set
                primaryIp = app.getCmAddress( true );
                if (primaryIp != null)
                {
                    mConfMgrService.setServersIp(primaryIp, null);
                }
                else
                {
                    primaryIp = mConfMgrService.getServersIp(true);
                }

                // Secondary IP is locally set
                secondaryIp = app.getCmAddress( false );
                if (secondaryIp != null)
                {
                    mConfMgrService.setServersIp(null, secondaryIp);
                }
                else
                {
                    secondaryIp = mConfMgrService.getServersIp(false);
                }

                policies = mConfMgrService.getLastPolicies();
            }

            if (primaryIp != null) {
                etSettingsPolicyPrimaryIp.setText(primaryIp);
                Log.i(TAG, "Primary ip address is set to " + primaryIp);
            }
            if (secondaryIp != null) {
                etSettingsPolicySecondaryIp.setText(secondaryIp);
                Log.i(TAG, "Secondary ip address is set to " + secondaryIp);
            }

            if (policies != null) {
                policyAdapter.updatePolicies(policies);
                // The list is enabled only if the last recorded VPN state was ESTABLISHED;
                // VpnServiceReceiverRunnable disables it in every other state.
                if (app.getPrevState() == EventInfo.VpnState.ESTABLISHED) {
                    enablePolicyList();
                }
            }

            if (name != null) {
                // Select current policy in the list
                if (policyAdapter != null && policies != null) {
                    // The selected row comes from getItemPosition on the name; an empty name is
                    // shown as Default.
                    policyAdapter.setSelected(policyAdapter.getItemPosition(name));
                }

                tvSettingsPolicyCurrentPolicy.setText((name.length() == 0) ? "Default" : name);
            }

            if (app.isPolicySelectionOpen())
            {
                displayPolicySelectionDialog(policyAdapter);
            }
        }
    }

    /**
     * Outstanding downloads are stopped before the policy is requested by name.
     */
    private void requestUpdatePolicy(String policy) {
        if (enablePolicySelectionUI) {
            // Request new policy application
            Log.i(TAG, "Policy '" + policy + "'requested");
            if (mConfMgrService != null) {
                try {
                    mConfMgrService.stopAllDownloads();
                    mConfMgrService.applyPolicyByName(policy);
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to request policy");
                }
            }
        }
    }

    /**
     * Clears the shared adapter and closes a showing policy dialog, recording it as closed so
     * updateUIPolicyConfiguration does not reopen it.
     */
    private void disableAndEmptyPolicyList() {
        if (enablePolicySelectionUI) {
            // Disable selection button
            LinearLayout lrSettingsPolicyConfiguration =
                    (LinearLayout) findViewById(R.id.lrSettingsPolicyConfiguration);
            lrSettingsPolicyConfiguration.setOnClickListener(null);
            tvSettingsPolicyConfigurationPolicy.setEnabled(false);
            tvSettingsPolicyCurrentPolicy.setEnabled(false);

            PolicyAdapter policyAdapter = (PolicyAdapter) ((MainApplication) getApplication()).getPolicyAdapter();
            policyAdapter.clearAdapter();

            if (mPolicySelectionDialog != null) {
                if (mPolicySelectionDialog.isShowing()) {
                    mPolicySelectionDialog.dismiss();
                    mPolicySelectionDialog = null;
                    ((MainApplication) getApplication()).setPolicySelectionOpen(false);
                }
            }

        }
    }

    /**
     * Left disabled while the application's disable-UI flag is set.
     */
    private void enablePolicyList() {
        if (enablePolicySelectionUI) {
            // Enable selection button by default
            Log.i(TAG, "Enable policy list");
            MainApplication app = ((MainApplication) getApplication());
            if (!app.isDisableUI()) {
                tvSettingsPolicyConfigurationPolicy.setEnabled(true);
                tvSettingsPolicyCurrentPolicy.setEnabled(true);

                LinearLayout lrSettingsPolicyConfiguration =
                        (LinearLayout) findViewById(R.id.lrSettingsPolicyConfiguration);

                // Re-enable Policy list
                lrSettingsPolicyConfiguration.setOnClickListener(this);
            }
        }
    }

    public void stopAllDownloads() {
        if (enablePolicySelectionUI) {
            if (mConfMgrService != null) {
                try {
                    mConfMgrService.stopAllDownloads();
                } catch (RemoteException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    public void applySettingsAllowed(Boolean allowed) {
        // For simplicity hide instead of disable
        Runnable action = new SettingsAllowedRunnable(this, allowed);
        // runOnUiThread runs the change at once when already on the UI thread and posts it
        // otherwise.
        this.runOnUiThread(action);
    }

    private void setSettingsOpen(boolean isOpen) {
        Log.d(TAG, "setSettingsOpen");
        MainApplication app = (MainApplication) getApplication();
        app.setSettingsOpen(isOpen);
        Log.d(TAG, "Settings open state is set to: " + isOpen);
    }

    /**
     * Called after the initial load from onServiceConnected or from the first
     * VpnServiceReceiverRunnable; the null check covers a content view already gone.
     */
    private void setUIVisible() {
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rlMainLayout);
        if (mainLayout != null) // Since Settings may be already destroyed
        {
            mainLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opens the system KeyChain alias chooser only while the pending request is still
     * CERTIFICATE_SELECTION; the chosen alias, or null if none is chosen, goes straight to the
     * application object through KeyChainAliasCallbackImpl.
     */
    private void showChooseAliasWindow() {
        Log.d(TAG, "Spawning certificate selector window");

        MainApplication app = (MainApplication) getApplication();
        if (app.getRequestedDialogType() == MainApplication.DialogType.CERTIFICATE_SELECTION) {
            /**
             * Would be nice if we could move the key chain chooser to some other
             * thread specifically for the chooser, then we don't need a handler
             * at all -- we could just feed back the response right in the
             * callback
             */
            KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallbackImpl((MainApplication) getApplication()), null,
                    null, null, -1, null);
        } else {
            Log.d(TAG, "Don't show alias window - it's not needed");
        }
    }

    /**
     * Holds the application weakly and touches no views, since KeyChain calls alias off the UI
     * thread.
     */
    private static class KeyChainAliasCallbackImpl implements KeyChainAliasCallback {

        private WeakReference<MainApplication> mApplicationRef;

        public KeyChainAliasCallbackImpl(MainApplication app) {
            mApplicationRef = new WeakReference<MainApplication>(app);
        }

        @Override
        public void alias(String alias) {
            Log.i(TAG, "Alias received: " + alias);
            MainApplication app = mApplicationRef.get();
            if (app == null) {
                Log.e(TAG, "MainApplication object does not exists.");
            } else {
                app.finishRequestedDialog(alias);
            }
        }
    }

    /**
     * Shows at most one NewPasswordDialog, and only while the pending request is
     * NEW_PASSWORD_REQUEST at the time this runs.
     */
    private void showNewPasswordWindow() {
        Log.d(TAG, "Spawning new password window");

        MainApplication app = (MainApplication) getApplication();
        if (app.getRequestedDialogType() != MainApplication.DialogType.NEW_PASSWORD_REQUEST) {
            Log.d(TAG, "Don't show password window - it's not needed");
        } else if (mNewPwdDialog != null && mNewPwdDialog.isShowing()) {
            Log.d(TAG, "New Password Dialog already shown: " + mNewPwdDialog);
        } else {
            mNewPwdDialog = new NewPasswordDialog(this, app);
            mNewPwdDialog.show();
            // Shown: the next request counts its resumes anew
            mCertWndAttempts = 0;
        }
    }

    /**
     * Show a dialog for the user to enter username and password if no Eap
     * accounts exists in the AccountManager
     */
    private void showAddAccount() {
        // Shows at most one LoginDialog, and only while the pending request is
        // NEW_ACCOUNT_CREATION at the time this runs.
        Log.d(TAG, "Spawning New Account Window");
        MainApplication app = (MainApplication) getApplication();
        if (app.getRequestedDialogType() != MainApplication.DialogType.NEW_ACCOUNT_CREATION) {
            Log.d(TAG, "Don't show new account - it's not needed");
        } else if (mLoginDialog != null && mLoginDialog.isShowing()) {
            Log.d(TAG, "Login dialog already shown: " + mLoginDialog);
        } else {
            mLoginDialog = new LoginDialog(this, app);
            mLoginDialog.show();
            // Shown: the next request counts its resumes anew
            mCertWndAttempts = 0;
        }
    }

    /**
     * The liveness check every callback uses: a cleared reference, a destroyed activity or a
     * finishing one all raise WeakObjectNotFoundException, which callers treat as drop this work.
     * Callers check while holding mSynchronizer, except ShowNewPasswordDialogRunnable.
     */
    private static MainActivity getMainActivity(WeakReference<MainActivity> activityRef)
            throws WeakObjectNotFoundException {
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            Log.e(TAG, "MainActivity object not exists.");
            throw new  WeakObjectNotFoundException();
        }
        return activity;
    }

    // =======================================================================

    private void handleApiRequestStatus(VpnRequestStatus status) {
        // The entry is removed whatever the status, so an id is matched at most once. VPN_E_USER
        // reloads all settings from the service even for unregistered ids, so the fields show the
        // service's values again.
        ApiRequestType type = mApiRequests.remove(Integer.valueOf(status.getId()));
        if (status.getStatus() == VpnRequestStatus.Status.VPN_E_USER) {
            loadSettingsFromService(true);
        }
        if (type == null) {
            Log.d(TAG, String.format("Ignoring unregistered event for %d - %s", status.getId(), status.getStatus()
                    .toString()));
        } else {
            Log.d(TAG, String.format("%s is confirmed with %s", type.toString(), status.getStatus().toString()));
        }
    }

    /*
     * Enables EAP username/password login mode:
     * takes credentials from the first existing account (if any)
     * and posts them to the service
     */
    private void activateUsernamePassword() {
        Log.d(TAG, "activateUsernamePassword");

        if (mVpnService != null) {
            // The KeyChain alias cache is cleared before switching the service to login
            // credentials.
            removeAlias();
            checkAndUpdateLoginParameters();
        }
    }

    /**
     * Autoconnect is turned off first, without recording a request id, then the schema is changed
     * to certificate only if it differs; the certificate path is left as it is.
     */
    private void activateCertificatesOnly() {

        Log.d(TAG, "activateCertificatesOnly");

        // Switch back to certificate mode
        if (mVpnService != null) {
            try {
                mVpnService.setAutoconnect(false);

                tvCertDialog.setEnabled(true);

                // Restore basic auth type to allow cert selection
                mAuthType = AUTH_TYPE_CERT;

                Credentials cred = new Credentials();
                mVpnService.getCredentials(cred);
                if (cred.getAuthSchema() != Credentials.AUTH_SCHEMA_CERTIFICATE)
                {
                    Log.d(TAG, "Auth Schema changed to: AUTH_SCHEMA_CERTIFICATE");
                    cred.setAuthSchema(Credentials.AUTH_SCHEMA_CERTIFICATE);
                    mVpnService.setCredentials(cred);
                }
                else
                {
                    Log.d(TAG, "Auth Schema does not changed");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException: " + e.getStackTrace());
            }
        }
    }

    private CryptrCertAdapter getCryptrCertAdapter() {
        return (CryptrCertAdapter)((MainApplication)getApplication()).getCryptrAdapter();
    }

    public void setCertificateListUpdated(boolean updated)
    {
        mCertListInitialized = updated;
    }

    private void displayCertChooserDialog(CryptrCertAdapter adapter) {
        if (mCertDialog != null && mCertDialog.isShowing()) {
        } else {
            ((MainApplication) getApplication()).setCryptrCertSelectionOpen(true);
            // The open flag in the application object lets MSG_VPN_CERTIFICATES rebuild the
            // chooser with a new list. Header and footer are added as non-selectable, so list
            // position 1 is adapter item 0; with an empty adapter only a cancel button exists, so
            // BUTTON_POSITIVE cannot occur.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            mCertTextView = (TextView) View.inflate(this, R.layout.cert_chooser_header, null);
            mCertView = View.inflate(this, R.layout.cert_chooser_footer, null);
            mCertListView = (ListView) View.inflate(this, R.layout.cert_chooser, null);
            mCertTextView.setText(String.format(getString(R.string.requesting_application), getApplicationLabel(this)));
            mCertListView.addHeaderView(mCertTextView, null, false);
            mCertListView.addFooterView(mCertView, null, false);
            mCertListView.setAdapter(adapter);
            builder.setView(mCertListView);
            mCertListView.setOnItemClickListener(this);
            boolean noCertsFound = adapter.isEmpty();
            int negativeButton = noCertsFound ? android.R.string.cancel : R.string.deny_button;
            builder.setNegativeButton(negativeButton, this);
            Resources res = getResources();
            String title;
            if (noCertsFound) {
                title = res.getString(R.string.title_no_certs);
            } else {
                title = res.getString(R.string.title_select_cert);
                builder.setPositiveButton(R.string.allow_button, this);
            }
            builder.setTitle(title);
            mCertDialog = builder.create();
            mCertDialog.show();
        }
    }

    /**
     * Show the AlertDialog to change the user login and password
     */
    private void displayChangeUsernamePasswordDialog() {
        if (mChangeUsernamePasswordDialog != null && mChangeUsernamePasswordDialog.isShowing()) {
            // Do nothing. Don't show twice
        } else {
            ((MainApplication) getApplication()).setChangeUsernamePasswordRequested(true);
            // The requested flag in the application object lets onStart reopen this dialog after
            // the activity is recreated.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            mChangeUsernamePasswordView = View.inflate(this, R.layout.dialog_change_login, null);

            // Reset described widgets
            etDlgUsername = (EditText) mChangeUsernamePasswordView.findViewById(R.id.etUsername);
            etDlgPassword = (EditText) mChangeUsernamePasswordView.findViewById(R.id.etPassword);
            etDlgUsername.addTextChangedListener(this);
            etDlgPassword.addTextChangedListener(this);

            // Text saved from an earlier instance of the dialog is restored into the fields.
            etDlgUsername.setText(mDlgTmpUsername);
            etDlgPassword.setText(mDlgTmpPassword);

            // Create all buttons and labels
            builder.setTitle(R.string.dialog_login_change);
            builder.setNegativeButton(android.R.string.cancel, this);
            builder.setPositiveButton(R.string.dialog_login_change, this);
            builder.setView(mChangeUsernamePasswordView);
            // Show and store reference to it
            mChangeUsernamePasswordDialog = builder.show();
            // The positive button exists only once the dialog is shown, which is why
            // builder.show() comes before getButton.
            bDlgLogin = mChangeUsernamePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            //Enable button only if both fields have text
            bDlgLogin.setEnabled(canLogin());
            // Don't allow user to close dialog by tapping outside
            mChangeUsernamePasswordDialog.setOnKeyListener(this);
            mChangeUsernamePasswordDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Show the dialog with available policies
     *
     * @param policyAdapter
     */
    private void displayPolicySelectionDialog(PolicyAdapter policyAdapter) {
        // Tapping a policy reports its adapter position, 0 and up, as which, while Cancel reports
        // BUTTON_NEGATIVE; onPolicySelectionDialogClick relies on that split.
        if ((mPolicySelectionDialog != null) && mPolicySelectionDialog.isShowing()) {

        }
        else {
            ((MainApplication) getApplication()).setPolicySelectionOpen(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Set up the alert builder
            builder.setNegativeButton(android.R.string.cancel, this)
                .setTitle(R.string.dialog_policy_selection_title)
                .setAdapter(policyAdapter, this)
                .setOnDismissListener(this);

            // Create and show the alert
            mPolicySelectionDialog = builder.create();
            mPolicySelectionDialog.show();
        }
    }

    public static String getApplicationLabel(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * Routes by identity against the stored dialog fields; a dialog whose field was already nulled
     * matches none and the click is dropped.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (dialog.equals(mCertDialog)) {
            onCertDialogClick(mCertDialog, which);
        } else if (dialog.equals(mPolicySelectionDialog)) {
            onPolicySelectionDialogClick(mPolicySelectionDialog, which);
        } else if (dialog.equals(mChangeUsernamePasswordDialog)) {
            onChangeUsernamePasswordDialogClick(mChangeUsernamePasswordDialog, which);
        }
    }

    /**
     * Dialog "OK" confirmation clicked.
     */
    private void onChangeUsernamePasswordDialogClick(DialogInterface dialog, int which) {
        // With an account manager the positive button does not close the dialog here: the first
        // existing account is removed asynchronously and run() then adds the new one and closes
        // the dialog on every path; with no account run(null) is called directly.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE: {
            Log.d(TAG, "finishDialog");
            if (etDlgUsername == null || etDlgPassword == null) {
                return;
            }
            final String newUsername = etDlgUsername.getText().toString();
            final String newPassword = Crypt.encryptMD4(etDlgPassword.getText().toString());

            // Seems a bit too much for them being already checked...
            if ((newUsername == null) || (newPassword == null)) {
                Log.d(TAG, "Username or password is null");
                break;
            }
            if (mAccountManager != null) {
                // Get EapAccount; the dialog is released in run() after removal, or at once when
                // there is no account to remove
                final Account[] accounts = mAccountManager.getAccountsByType("com.zalvidor.mvpn");
                if (accounts.length == 0) {
                    run(null);
                } else {
                    // A null handler makes AccountManager deliver the callback to this activity's
                    // run() on the main thread.
                    mAccountManager.removeAccount(accounts[0], this, null);
                }
                return;
            }
            break;
        }
        case DialogInterface.BUTTON_NEGATIVE:
            dialog.cancel();
            break;
        }
        // Any action should release payload (and memory as well)
        onKey(dialog, KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Account removal callback, or a null future when there was no account to remove. getResult
     * waits up to REMOVE_ACCOUNT_TIMEOUT_IN_SEC (10 s). Every exit path calls onKey with BACK, so
     * the dialog is dismissed and the saved text cleared whatever the outcome.
     */
    public void run(AccountManagerFuture<Boolean> future) {
        try {
            if (future != null && ! future.getResult(REMOVE_ACCOUNT_TIMEOUT_IN_SEC, TimeUnit.SECONDS).booleanValue()) {
                Log.e(TAG, "Could not remove the account!");
                onKey(mChangeUsernamePasswordDialog, KeyEvent.KEYCODE_BACK, null);
                return;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error fetching remove account result: " + e.getStackTrace());
            onKey(mChangeUsernamePasswordDialog, KeyEvent.KEYCODE_BACK, null);
            return;
        }

        Log.d(TAG, "Previous account was removed successfully");

        // The text is read again from the dialog fields, which are still attached because the
        // dialog is only dismissed by the final onKey.
        final String newUsername = etDlgUsername.getText().toString();
        final String newPassword = Crypt.encryptMD4(etDlgPassword.getText().toString());

        // The account type must match the lookups in onChangeUsernamePasswordDialogClick,
        // checkAndUpdateLoginParameters and the watchdog, or this account would not be found or
        // removed later.
        Account account = new Account(newUsername, "com.zalvidor.mvpn");
        final boolean status =
                mAccountManager.addAccountExplicitly(account, newPassword, null);
        Log.d(TAG, "Account created with status = " + status);

        if (mVpnService == null) {
            Log.d(TAG, "MVPN service is unavailable");
            onKey(mChangeUsernamePasswordDialog, KeyEvent.KEYCODE_BACK, null);
            return;
        }

        Credentials cred = new Credentials();
        try {
            mVpnService.getCredentials(cred);

            // Credentials are pushed only when the service is already in login mode; otherwise
            // only the stored account changes, and checkAndUpdateLoginParameters reads it when
            // login mode is switched on.
            if (cred.getAuthSchema() != Credentials.AUTH_SCHEMA_LOGIN) {
                Log.d(TAG, "Auth type is not username/password");
                onKey(mChangeUsernamePasswordDialog, KeyEvent.KEYCODE_BACK, null);
                return;
            }

            cred.setPassword(newPassword);
            cred.setUsername(newUsername);

            mVpnService.setCredentials(cred);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException");
        }
        // Any action should release payload (and memory as well)
        onKey(mChangeUsernamePasswordDialog, KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Dialog "OK" confirmation clicked.
     */
    private void onCertDialogClick(DialogInterface dialog, int which) {
        String newPath;
        int selectedId;

        // List position 0 is the header, so checked position p maps to adapter item p - 1;
        // checking the second certificate gives position 2 and adapter item 1. The new path is /0
        // plus :id, such as /0:12, or /0 alone when getItemId returns -1, and it is sent only when
        // it differs from the service's path.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            final int position = mCertListView.getCheckedItemPosition();
            if (position != ListView.INVALID_POSITION) {
                final int adapterPosition = position - 1;
                Log.d(TAG, String.format("Adapter position is " + adapterPosition));
                selectedId = (int)getCryptrCertAdapter().getItemId(adapterPosition);
                newPath = "/0";
                if (selectedId != -1) {
                    newPath += ":" + selectedId;
                }

                if (mVpnService != null) {

                    try {
                        Credentials cred = new Credentials();
                        mVpnService.getCredentials(cred);
                        String old_path = cred.getCertificatePath();
                        // Check if certificate has been changed
                        if (!newPath.equals(old_path)) {
                            cred.setCertificatePath(newPath);
                            int rid = mVpnService.setCredentials(cred);
                            // The request id is recorded so the status reported for it can be
                            // matched in handleApiRequestStatus.
                            registerApiRequest(ApiRequestType.REQ_SET_CREDENTIALS, rid);
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "Can't set certificate path to " + newPath);
                    }
                    Log.i(TAG, "New Path value is " + newPath);
                }
            }
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            dialog.cancel();
            break;
        }
        ((MainApplication) getApplication()).setCryptrCertSelectionOpen(false);
        // Together with the open flag cleared just above, this keeps a later MSG_VPN_CERTIFICATES
        // from reopening the chooser after any button.
        mCertDialog = null;

        // Enable before changing as the call invocation order is unspecified
        // after cert list selection
        enableUIAuthType(true);
    }

    /**
     * Dialog "OK" confirmation clicked.
     */
    private void onPolicySelectionDialogClick(DialogInterface dialog, int which) {
        // Cancel only dismisses; any other value is a tapped list position, whose policy is marked
        // as selected and then requested.
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
        default:
            PolicyAdapter policyAdapter =
                    (PolicyAdapter) ((MainApplication) getApplication()).getPolicyAdapter();
            String selectedPolicy = policyAdapter.getItemName(which);
            selectPolicy(which);
            requestUpdatePolicy(selectedPolicy);
            break;
        }
        ((MainApplication) getApplication()).setPolicySelectionOpen(false);
        mPolicySelectionDialog = null;
    }

    /**
     * Registered only on the certificate list; a tap just checks the row, and the choice is
     * applied when the allow button is pressed.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCertListView.setItemChecked(position, true);
    }

    /**
     * Puts the service into certificate mode with a null path and removes tvCertDialog's click
     * listener; a RemoteException skips both, but the checkbox is still unchecked with its
     * listener detached and re-enabled.
     */
    protected void resetCertificateAlias() {
        try {
            Credentials cred = new Credentials();
            mVpnService.getCredentials(cred);
            cred.setAuthSchema(Credentials.AUTH_SCHEMA_CERTIFICATE);
            cred.setCertificatePath( null );
            mVpnService.setCredentials( cred );
            synchronized (mSynchronizer) {
                tvCertDialog.setOnClickListener(null);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        cbAuthMethod.setOnCheckedChangeListener(null);
        cbAuthMethod.setChecked(false);

        // Re-attach listener
        cbAuthMethod.setOnCheckedChangeListener(this);

        enableUIAuthType(true);

        updateChangeUsernamePasswordText();
    }

    /**
     * Remove user certificate and reset preferences
     */
    private void removeAlias() {
        Log.d(TAG, "removeAlias");
        // Reset cached certificate parameters
        SharedPreferences keyChainPref = getSharedPreferences(KeyChainServer.KC_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // One editor removes both cached values and commit writes synchronously, so a following
        // updateCertTextView already reads them as empty.
        SharedPreferences.Editor kcPrefEditor = keyChainPref.edit();
        kcPrefEditor.remove("cachedAlias");
        kcPrefEditor.remove("cachedSubjectDN");
        kcPrefEditor.commit();
    }

    /**
     * Uses mAccountManager, which onCreate sets only with the EAP UI, and mVpnService, which
     * callers check. The first account of the app's type supplies username and password, or nulls
     * are sent when there is none; the path is set to /0 with the login schema.
     */
    protected void checkAndUpdateLoginParameters() {

        AccountManager am = mAccountManager;
        Account[] accounts = am.getAccountsByType("com.zalvidor.mvpn");
        String loggedUsername;
        String loggedPassword;
        mAuthType = AUTH_TYPE_LOGIN;

        if (accounts.length == 0) {
            loggedUsername = null;
            loggedPassword = null;
        }
        else {
            loggedUsername = accounts[0].name;
            loggedPassword = am.getPassword(accounts[0]);
        }
        try {
            Credentials cred = new Credentials();
            mVpnService.getCredentials(cred);

            cred.setUsername(loggedUsername);
            cred.setPassword(loggedPassword);

            // username/password auth schema
            cred.setAuthSchema(Credentials.AUTH_SCHEMA_LOGIN);
            cred.setCertificatePath("/0");

            mVpnService.setCredentials(cred);

            tvCertDialog.setText(R.string.settings_manage_certificate);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException: " + e.getStackTrace());
        }
    }

    /**
     * Records the policy dialog as closed when it is dismissed by cancel or back rather than by a
     * selection.
     */
    public void onDismiss(DialogInterface dialog) {
        if ((dialog != null) &&
                dialog.equals(mPolicySelectionDialog)) {
            // Returned from onDismiss as the result of policySelectionDialog
            // cancellation, not selection
            ((MainApplication) getApplication()).setPolicySelectionOpen(false);
        }
    }

    /**
     * Check if user can login with current values in editboxes.
     */
    private boolean canLogin() {
        // True only when both fields exist and hold text; for example username a with an empty
        // password gives false.
        Log.d(TAG, "canLogin");
        return (etDlgUsername != null) && (etDlgUsername.getText().length() > 0)
                && (etDlgPassword != null) && (etDlgPassword.getText().length() > 0);
    }

    /**
     * Do nothing
     */
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }

    /**
     * Do nothing
     */
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * Set in bDlgLogin Positive button enabled if both username/password are not empty
     */
    public void afterTextChanged(Editable s) {
        // Fires for either field: the login button is re-evaluated and both texts are saved to the
        // static copies used when the dialog is rebuilt.
        if (bDlgLogin != null) {
            bDlgLogin.setEnabled(canLogin());
            mDlgTmpPassword = ((etDlgPassword == null) ? "" : etDlgPassword.getText()
                    .toString());
            mDlgTmpUsername = ((etDlgUsername == null) ? "" : etDlgUsername.getText()
                    .toString());
        }
    }

    /**
     * Handles onKey event for certain keys in the dialog
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Called by the system for key presses and by the login flow with a null event to close
        // the dialog. Only BACK on the change-login dialog is handled: it dismisses it, clears the
        // request flag, the field and the saved text, and consumes the key.
        boolean res = false;
        if (dialog.equals(mChangeUsernamePasswordDialog)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                MainApplication app = (MainApplication) getApplication();
                app.setChangeUsernamePasswordRequested(false);
                mChangeUsernamePasswordDialog = null;
                mDlgTmpPassword = "";
                mDlgTmpUsername = "";
                res = true;
            }
        }
        return res;
    }

    /**
     * Posted to mHandler by the watchdog so the dialogs are built on the UI thread; the show
     * methods check the pending request type again when it runs.
     */
    final static private class ShowNewPasswordDialogRunnable implements Runnable {

        public static final int TYPE_NEW_PASSWORD = 1;
        public static final int TYPE_LOGIN = 2;

        private WeakReference<MainActivity> mActivityRef;
        private int mType;

        public ShowNewPasswordDialogRunnable(MainActivity activity, int showType) {
            mActivityRef = new WeakReference<MainActivity>(activity);
            mType = showType;
        }

        @Override
        public void run() {
            Log.d(TAG, "ShowNewPasswordDialogRunnable run: " + mType);
            MainActivity activity = null;
            try {
                activity = getMainActivity(mActivityRef);
            } catch (WeakObjectNotFoundException e) {
                return;
            }

            switch (mType) {
            case TYPE_NEW_PASSWORD:
                activity.showNewPasswordWindow();
                break;
            case TYPE_LOGIN:
                activity.showAddAccount();
                break;
            }
        }
    };

    /**
     * Runs once on the Timer thread, CERT_SELECTION_WATCHDOG_TIMEOUT_MS after onResume, and acts
     * on whatever request the application object holds at that moment.
     */
    final static private class WatchdogTimerTask extends TimerTask {
        private WeakReference<MainActivity> mActivityRef;

        public WatchdogTimerTask(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void run() {
            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                MainApplication app = (MainApplication) activity.getApplication();
                switch (app.getRequestedDialogType()) {
                case CERTIFICATE_SELECTION:
                    Log.i(TAG, "-> watchdogTimeout requested CertSelection window");
                    // Views and the flag belong to the UI thread
                    final MainActivity uiActivity = activity;
                    activity.mHandler.post(new Runnable() {
                        public void run() {
                            uiActivity.showChooseAliasWindow();
                            uiActivity.tvCertDialog.setOnClickListener(uiActivity);
                            uiActivity.mIgnoreAuthChange = false;
                        }
                    });
                    break;
                case NEW_ACCOUNT_CREATION:
                    Log.i(TAG, "-> watchdogTimeout requested AddNewAccount window");
                    // An existing account answers the request at once with its stored name and
                    // password; with none, the add-account dialog is posted.
                    Account[] accounts =
                            activity.mAccountManager.getAccountsByType("com.zalvidor.mvpn");
                    if (accounts.length == 0) {
                        activity.mHandler.post(new ShowNewPasswordDialogRunnable(activity,
                                ShowNewPasswordDialogRunnable.TYPE_LOGIN));
                    } else {
                        final String loggedUsername = accounts[0].name;
                        final String loggedPasswd = activity.mAccountManager.getPassword(accounts[0]);
                        app.finishRequestedDialog(true, loggedUsername, loggedPasswd);
                    }
                    // fall through
                case NEW_PASSWORD_REQUEST:
                    // Also reached from NEW_ACCOUNT_CREATION; the posted runnable shows the
                    // new-password dialog only if the request is NEW_PASSWORD_REQUEST when it
                    // runs.
                    Log.i(TAG, "-> watchdogTimeout requested NewPassword window");
                    activity.mHandler.post(new ShowNewPasswordDialogRunnable(activity,
                            ShowNewPasswordDialogRunnable.TYPE_NEW_PASSWORD));
                    break;
                case TRUST_VPN_SERVICE:
                    Log.i(TAG, "-> watchdogTimeout requested VpnServiceConfirmation");
                    // The consent intent travels as the vpn_access extra of the stored request
                    // intent; its result returns through onActivityResult.
                    Intent i = app.getRequestedDialogIntent();
                    Intent vpnAccess = i.getParcelableExtra("vpn_access");
                    activity.startActivityForResult(vpnAccess, TRUST_VPN_SERVICE_DIALOG_ID);
                    break;
                case NONE:
                default:
                    /* Do nothing by default */
                    Log.d(TAG, "-> watchdogTimeout do nothing");
                }
            }
        }
    }

    final static private class VpnServiceReceiverRunnable implements Runnable {
        /**
         * Colours for the status light, as opaque ARGB values.
         */
        private static final int GREEN = 0xFF099A49;
        private static final int YELLOW = 0xFFFC9700;
        private static final int RED = 0xFFEC2227;
        private static final int GREY = 0xFF87898B;

        private WeakReference<MainActivity> mActivityRef;
        private EventInfo.VpnState state;
        private EventInfo.VpnStatus status;

        /**
         * Constructor of runnable within service receiver.
         * @param activity current activity
         * @param state state of vpn service
         * @param status status of vpn service
         *
         */
        public VpnServiceReceiverRunnable(MainActivity activity, EventInfo.VpnState state, EventInfo.VpnStatus status) {
            mActivityRef = new WeakReference<MainActivity>(activity);
            this.state = state;
            this.status = status;
        }

        /**
         * Run function for this runnable.
         */
        public void run() {
            synchronized (MainActivity.mSynchronizer) {
                MainActivity activity = null;
                try {
                    activity = getMainActivity(mActivityRef);
                } catch (WeakObjectNotFoundException e) {
                    return;
                }

                // First state update while initial loading had not completed: does the same
                // loading as onServiceConnected, then shows the layout.
                if (!activity.mServiceReady) {
                    if (activity.selectedVpn.isCryptr()) {
                        try {
                            activity.mVpnService.getCertificates();
                            activity.updateUIAutoconnect();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        activity.loadSettingsFromService(true);
                    }

                    activity.setUIVisible();
                    activity.mServiceReady = true;
                }

                // The light is the circle_light_id layer of vCircleLight's background, recoloured
                // in place.
                TextView tv = (TextView) activity.findViewById(R.id.tvStatusVpnXxx);
                GradientDrawable gd =
                        (GradientDrawable) ((LayerDrawable) activity.findViewById(R.id.vCircleLight).getBackground())
                                .findDrawableByLayerId(R.id.circle_light_id);

                Resources r = activity.getResources();
                Log.d(TAG, "Setting state to " + state.toString());

                // Disable policy list if VPN is not established
                if (state != EventInfo.VpnState.ESTABLISHED)
                {
                    activity.disableAndEmptyPolicyList();
                }

                MainApplication app = (MainApplication) activity.getApplication();
                // Each state sets the text and light colour; IN_PROGRESS and CLOSING disable the
                // auth checkbox, while UNKNOWN, ESTABLISHED and CLOSED enable it.
                switch (state) {
                case UNKNOWN:
                    tv.setText(r.getString(R.string.status_vpn_initiating));
                    gd.setColor(GREY);

                    activity.enableUIAuthType(true);
                    break;

                case IN_PROGRESS:
                    activity.enableUIAuthType(false);
                    tv.setText(r.getString(R.string.status_vpn_connecting));
                    gd.setColor(YELLOW);
                    break;

                case ESTABLISHED:
                    if (activity.selectedVpn.isPreload() && activity.selectedVpn.isCryptr()) {
                        tv.setText(r.getString(R.string.status_vpn_connected_touch_to_manage));
                    } else {
                        tv.setText(r.getString(R.string.status_vpn_connected));
                    }
                    gd.setColor(GREEN);

                    activity.enableUIAuthType(true);
                    break;

                case CLOSED:
                    switch (status) {
                    case OK:
                        if (app.isNewPasswordRequired()) {
                          tv.setText(r.getString(R.string.status_vpn_eap_new_password_required));
                        }
                        else
                        {
                          tv.setText(r.getString(R.string.status_vpn_not_connected));
                        }
                        gd.setColor(GREY);
                        // After a clean close the switch follows the service's flag; when on but
                        // the gateway or credentials (a path, or login mode) are missing, it is
                        // turned off locally and in the application object. setChecked here, if
                        // the switch was on, fires onCheckedChanged, which in certificate mode
                        // sends setAutoconnect(false).
                        try {
                            if (!activity.mVpnService.getAutoconnect()) {
                                activity.swAutoconnect.setChecked(false);
                            } else {
                                boolean autoconnectEnabled = false;
                                boolean haveRGW =
                                        (app.getRemoteGateway() != null) && (!app.getRemoteGateway().isEmpty());
                                boolean haveCreds =
                                        ((app.getCertPath() != null) && (!app.getCertPath().isEmpty()))
                                                || (activity.mAuthType == AUTH_TYPE_LOGIN);
                                autoconnectEnabled = haveRGW && haveCreds;
                                if (!autoconnectEnabled) {
                                    app.setAutoconnect(false);
                                    activity.swAutoconnect.setChecked(false);
                                }
                            }
                        } catch (RemoteException e) {
                            Log.i(TAG, "Can't get status when on CLOSED OK");
                        }
                        break;
                    case AUTHENTICATION_FAIL:
                        tv.setText(r.getString(R.string.status_vpn_connection_failed));
                        gd.setColor(GREY);
                        break;
                    case EAP_NEW_PASSWORD_REQUIRED:
                        tv.setText(r.getString(R.string.status_vpn_eap_new_password_required));
                        gd.setColor(GREY);
                        break;
                    case TIMEOUT:
                        tv.setText(r.getString(R.string.status_vpn_connection_time_out));
                        gd.setColor(GREY);
                        break;
                    case GENERIC_ERROR:
                        tv.setText(r.getString(R.string.status_vpn_connection_failed));
                        gd.setColor(GREY);
                        break;
                    case CONFIG_ERROR:
                        tv.setText(r.getString(R.string.status_vpn_configuration_error));
                        gd.setColor(RED);
                        break;
                    case UNKNOWN:
                        tv.setText(r.getString(R.string.status_vpn_initializing));
                        gd.setColor(GREY);
                        break;
                    default:
                    }

                    activity.enableUIAuthType(true);
                    break;

                case CLOSING:
                    activity.enableUIAuthType(false);

                    if (app.isNewPasswordRequired()) {
                        tv.setText(r.getString(R.string.status_vpn_eap_new_password_required));
                        gd.setColor(GREY);
                    }
                    else
                    {
                        tv.setText(r.getString(R.string.status_vpn_disconnecting));
                        gd.setColor(YELLOW);
                    }
                    break;
                }// switch (state)
                // The switch is re-evaluated after every state; the state is then stored here and
                // in the application object, where updateUIPolicyConfiguration reads it as the
                // previous state.
                activity.updateAutoconnectSwitch(true);

                activity.mState = state;
                app.setPrevState(state);
            }
        }
    }
}
