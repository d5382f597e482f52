package com.zalvidor.mvpn.settings;

import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.widget.BaseAdapter;

import com.zalvidor.mvpn.api.EventInfo;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance lives for the whole process, so activities, dialogs and services share the state
 * held here through it.
 */
public class MainApplication extends Application {

    private static final String TAG = "MVPN_APP";

    /**
     * Enumeration of all dialogs which can be requested to be shown
     */
    public enum DialogType {
        NONE,
        TRUST_VPN_SERVICE,
        CERTIFICATE_SELECTION,
        NEW_ACCOUNT_CREATION,
        NEW_PASSWORD_REQUEST
    };

    /**
     * Special key in requested dialog intent's extras which specify type of this dialog
     */
    public static final String REQUESTED_DIALOG_TYPE = "dialog_type";

    /**
     * Special key in requested dialog intent's extras which specify result of this dialog
     */
    public static final String REQUESTED_DIALOG_RESULT = "result";

    /**
     * Special key in requested dialog intent's extras which specify user id entered by user
     */
    public static final String REQUESTED_USER_ID = "user_id";

    /**
     * Special key in requested dialog intent's extras which specify password entered by user during creation of new account
     */
    public static final String REQUESTED_PASSWORD = "pass";

    /**
     * Primary CM address
     */
    private String mPrimaryCmAddress;

    /**
     * Secondary CM address
     */
    private String mSecondaryCmAddress;

    /**
     * URL of remote gateway
     */
    private String mRemoteGateway;

    /**
     * Path to certificate file which is used for authentication
     */
    private String mCertPath;

    /**
     * True if application is auto connect feature enabled
     */
    private boolean mAutoconnect;

    /**
     * True if application should disable UI
     */
    private boolean mDisableUI;

    /**
     * Id of certificate which is used during CS authentication
     */
    private int mCertId = -1;

    /**
     * Id of policy which was enforced
     */
    private int mPolicyId;

    /**
     * True if CryptR selection setting is opened by user
     */
    private boolean mCryptrCertSelectionOpen;

    /**
     * True if Activity with settings is currently presented to user
     */
    private boolean mSettingsOpen;

    /**
     * Adapter of available CryptR certificates
     */
    private CryptrCertAdapter mCryptrCertAdapter;

    /**
     * Lock associated with the dialog condition
     */
    private Lock mDialogLock = new ReentrantLock();

    /**
     * Conditions variable used for awaiting on user's responses in requested dialog
     */
    private Condition mDialogCondition = mDialogLock.newCondition();

    /**
     * Reference to intent which contains all necessary fields (like components) for showing Activity with requested dialogs
     */
    private Intent mRequestedDialog = null;

    /**
     * Set to true when new password is required
     */
    private boolean mNewPasswordRequired;

    /**
     * Set to true when change of username and password is requested
     */
    private boolean mChangeUsernamePasswordRequested;

    /**
     * Previous state of VPN connection
     */
    private EventInfo.VpnState mPrevState = EventInfo.VpnState.UNKNOWN;

    /**
     * List of policies enforced by the device.
     */
    private String[] mPolicies;

    /**
     * Adapter of available policies on device
     */
    private PolicyAdapter mPolicyAdapter;

    /**
     * Represents selection of policies by user
     */
    private boolean mPolicySelectionOpen;

    /**
     * Default policy name
     */
    private String mDefaultPolicyName;

    /**
     * Updates state of mRequestedDialog intent to be able await on user's response.
     *
     * @param intent - Intent which will be used to show requested dialog to user
     * @param dType - type of dialog
     */
    public void requestDialog(Intent intent, DialogType dType) {
        // A null intent clears the request, and getRequestedDialogType then reports NONE.
        if (intent != null) {
            // Stored as the ordinal; getRequestedDialogType maps it back through
            // DialogType.values().
            intent.putExtra(MainApplication.REQUESTED_DIALOG_TYPE, dType.ordinal());
        }
        mRequestedDialog = intent;
    }

    public DialogType getRequestedDialogType() {
        // A missing extra reads as ordinal 0, which is NONE.
        return mRequestedDialog == null ? DialogType.NONE : DialogType.values()[mRequestedDialog.getIntExtra(MainApplication.REQUESTED_DIALOG_TYPE,0)];
    }

    /**
     * Finishes showing user current dialog - result of dialog is string
     *
     * @param result - User's response in dialog
     */
    public void finishRequestedDialog(String result) {
        if (mRequestedDialog != null) {
            // Keeps the DialogType being finished; a caller can still read REQUESTED_DIALOG_TYPE
            // from the intent it passed to requestDialog.
            mRequestedDialog.putExtra(MainApplication.REQUESTED_DIALOG_RESULT, result);
            finishRequestedDialog();
        }
    }

    /**
     * Finishes showing user current dialog - result of dialog is integer
     *
     * @param result - User's response in dialog
     */
    public void finishRequestedDialog(int result) {
        if (mRequestedDialog != null) {
            mRequestedDialog.putExtra(MainApplication.REQUESTED_DIALOG_RESULT, result);
            finishRequestedDialog();
        }
    }

    /**
     * Finishes showing user current dialog - result of dialog is boolean together with entered credentials
     *
     * @param saveSettings - Result of the dialog
     * @param userName - User's ID entered during creation of new account
     * @param password - Password entered during creation of new account
     */
    public void finishRequestedDialog(boolean saveSettings, String userName, String password) {
        if (mRequestedDialog != null) {
            // The result goes in as a boolean here, so readers must use getBooleanExtra for this
            // dialog type. The other overloads store a String or an int under the same key.
            mRequestedDialog.putExtra(MainApplication.REQUESTED_DIALOG_RESULT, saveSettings);
            mRequestedDialog.putExtra(MainApplication.REQUESTED_USER_ID, userName);
            mRequestedDialog.putExtra(MainApplication.REQUESTED_PASSWORD, password);
            finishRequestedDialog();
        }
    }

    /**
     * Finishes showing current dialog - calling this function will notify any view displaying UI about dialog's result
     */
    private void finishRequestedDialog() {
        // Every public overload checks for null before calling here.
        assert mRequestedDialog != null;
        // The request is cleared before waiters wake. Waiters must read the result from the intent
        // they passed to requestDialog, because getRequestedDialogIntent now returns null.
        mRequestedDialog = null;
        mDialogLock.lock();
        // Wakes every thread blocked in awaitDialogCondition. Only threads already waiting are
        // woken, so a finish before the await is not remembered.
        mDialogCondition.signalAll();
        mDialogLock.unlock();
    }

    /**
     * Getter for attribute mRequestedDialog - returns intent representing current requested dialog
     *
     */
    public Intent getRequestedDialogIntent() {
        return mRequestedDialog;
    }

    /**
     * Returns adapter of cryptr certificate instance - if instance of adapter has not been created then creates it first
     */
    public BaseAdapter getCryptrAdapter() {
        // The application context is used so the adapter can outlive the activity that first asked
        // for it.
        if (mCryptrCertAdapter == null)
            mCryptrCertAdapter = new CryptrCertAdapter(getApplicationContext());
        return mCryptrCertAdapter;
    }

    /**
     * Returns adapter of policies - if instance of adapter has not been created then creates it first
     */
    public BaseAdapter getPolicyAdapter() {
        // The application context is used so the adapter can outlive the activity that first asked
        // for it.
        if (mPolicyAdapter == null)
            mPolicyAdapter = new PolicyAdapter(getApplicationContext());
        return mPolicyAdapter;
    }

    /**
     * Returns true if application's main Activity with settings is opened
     */
    public boolean isSettingsOpen() {
        return mSettingsOpen;
    }

    /**
     * Set variable which notifies application which tells others if settings of application is currently shown
     *
     * @param settingsOpen - true, if settings are opened in main activity
     */
    public void setSettingsOpen(boolean settingsOpen) {
        mSettingsOpen = settingsOpen;
    }

    /**
     * Returns true if automatic connect is enabled
     */
    public boolean getAutoconnect() {
        return mAutoconnect;
    }

    /**
     * Returns remote gateway which was loaded from profile
     */
    public String getRemoteGateway() {
        return mRemoteGateway;
    }

    /**
     * Stores remote gateway loaded from profile
     *
     * @param remoteGateway - Remote gateway of current profile
     */
    public void setRemoteGateway(String remoteGateway) {
        mRemoteGateway = remoteGateway;
    }

    /**
     * Returns path to certificate file used during authentication
     */
    public String getCertPath() {
        return mCertPath;
    }

    /**
     * Returns true if certificate selection activity (to select different CryptR token) is shown
     */
    public boolean isCryptrCertSelectionOpen() {
        return mCryptrCertSelectionOpen;
    }

    /**
     * Sets variable which notifies others whether certificate selection activity is visible or not
     */
    public void setCryptrCertSelectionOpen(boolean cryptrCertSelectionOpen) {
        this.mCryptrCertSelectionOpen = cryptrCertSelectionOpen;
    }

    /**
     * Returns policy from current profile
     */
    public int getPolicyId() {
        return mPolicyId;
    }

    /**
     * Gets Id of certificate currently selected for authentication
     */
    public int getCertId() {
        return mCertId;
    }

    /**
     * Returns primary CM address if requested, secondary otherwise
     *
     * @param primary - True to get the primary CM address
     */
    public String getCmAddress(boolean primary) {
        if (primary) {
            return mPrimaryCmAddress;
        }
        return mSecondaryCmAddress;
    }

    /**
     * Stores primary or secondary CM address - an empty address is stored as null
     *
     * @param cmAddress - Address of CM loaded from current profile
     * @param primary - True to set the primary CM address, false for the secondary one
     */
    public void setCmAddress(String cmAddress, boolean primary) {
        // An empty address becomes null, so readers only need a null check. For example, "" and
        // null both leave the slot unset.
        if (cmAddress != null && cmAddress.length() == 0)
            cmAddress = null;
        if (primary) {
            mPrimaryCmAddress = cmAddress;
        } else {
            mSecondaryCmAddress = cmAddress;
        }
    }

    /**
     * Sets path to certificate - path is obtained from profile
     *
     * @param path - Path to certificate file
     */
    public void setCertPath(String path) {
        mCertPath = path;
    }

    /**
     * Sets Id of certificate used in authentication
     */
    public void setCertId(int certId) {
        this.mCertId = certId;
    }

    /**
     *  Sets active policy
     */
    public void setPolicyId(int policyId) {
        this.mPolicyId = policyId;
    }

    /**
     * Sets boolean flag which indicates if connection should be started automatically.
     *
     * @param autoconnect - true when connection should be started automatically, false otherwise
     */
    public void setAutoconnect(boolean autoconnect) {
        // Logs the old and the new value, for example "<false> -> <true>".
        Log.d(TAG, String.format("Changing autoconnect <%b> -> <%b>", this.mAutoconnect, autoconnect));
        this.mAutoconnect = autoconnect;
    }

    /**
     * Returns true is a new password is required to be typed in
     */
    public boolean isNewPasswordRequired() {
        return mNewPasswordRequired;
    }

    /**
     * Set variable which notifies application there is a new password required for auth server
     *
     * @param newPasswordRequired - true, if password is rejected and new one should be typed in
     */
    public void setNewPasswordRequired(boolean newPasswordRequired) {
        this.mNewPasswordRequired = newPasswordRequired;
    }

    /**
     * Set variable which notifies application to disabled UI
     *
     * @param disableUI - true, if application should disable UI
     */
    public synchronized void setDisableUI(Boolean disableUI) {
        // Unboxing a null disableUI throws NullPointerException. This setter and isDisableUI share
        // the instance monitor.
        this.mDisableUI = disableUI;
    }

    /**
     * Returns true is a UI should be disable
     */
    public synchronized boolean isDisableUI() {
        return mDisableUI;
    }

    /**
     * Callers must hold this lock around awaitDialogCondition. Condition.await throws
     * IllegalMonitorStateException otherwise.
     */
    public Lock getDialogLock() {
        return mDialogLock;
    }

    /**
     * Awaits on condition associated with dialog activity - this function can be called by services to wait to finish requested dialog
     */
    public void awaitDialogCondition() throws InterruptedException {
        // The caller must already hold getDialogLock(). While waiting, await releases the lock and
        // takes it back before returning.
        mDialogCondition.await();
    }

    /**
     * Set information about currently enabled policies.
     */
    public void setPolicies(String[] policies) {
        this.mPolicies = policies;
    }

    /**
     * Get information about currently enabled policies.
     */
    public String[] getPolicies() {
        return mPolicies;
    }

    /**
     * Set previous state of VPN connection
     */
    public void setPrevState(EventInfo.VpnState prevState) {
        this.mPrevState = prevState;
    }

    /**
     * Get previous state of VPN connection
     */
    public EventInfo.VpnState getPrevState() {
        return mPrevState;
    }

    /**
     * True if policy setting is opened by user
     */
    public boolean isPolicySelectionOpen() {
        return mPolicySelectionOpen;
    }

    /**
     * Sets variable which notifies others whether policy selection activity is visible or not
     */
    public void setPolicySelectionOpen(boolean policySelectionOpen) {
        this.mPolicySelectionOpen = policySelectionOpen;
    }

    /**
     * Set default policy name
     */
    public void setPolicyName(String name) {
        this.mDefaultPolicyName = name;
    }

    /**
     * Get default policy name
     */
    public String getPolicyName() {
        return this.mDefaultPolicyName;
    }

    public void setChangeUsernamePasswordRequested(boolean changeUsernamePasswordRequested) {
        this.mChangeUsernamePasswordRequested = changeUsernamePasswordRequested;
    }

    public boolean isChangeUsernamePasswordRequested() {
        return this.mChangeUsernamePasswordRequested;
    }

}
