/*
 * Runs as an Android bound service that fetches VPN policies from a REST backend and keeps the
 * selected policy written out as an XML config file. Clients bind, register callbacks, and issue
 * requests that return a request id. Each result comes back asynchronously through
 * HttpsCallbackListener. The listener first offers the result to UpdatePolicyHandler, which runs
 * the periodic update chain, then checks it against the user-started apply chain tracked in
 * mServiceQueue, and finally passes it to every registered observer. The service also binds to the
 * VPN service to learn tunnel state and the client id; requests go out only while that binding is
 * live, and state changes start or stop the periodic chain. The static mSyncronizer lock guards
 * the REST API object and the shared fields, and the nested helpers hold the service through weak
 * references and do nothing once it is gone.
 */
package com.zalvidor.mvpn.confmgr;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.api.EventInfo;
import com.zalvidor.mvpn.api.EventInfo.VpnState;
import com.zalvidor.mvpn.api.IVpnObserverCallback;
import com.zalvidor.mvpn.api.IVpnService;
import com.zalvidor.mvpn.common.WeakObjectNotFoundException;
import com.zalvidor.mvpn.confmgr.ConfMgrRestApi.OpCode;
import com.zalvidor.mvpn.confmgr.xml.MvpnXmlUtils;
import com.zalvidor.mvpn.confmgr.xml.Policy;
import com.zalvidor.mvpn.confmgr.xml.PolicyList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The binder, the VPN connection, the VPN observer and the update handler each keep only a weak
 * reference back to this instance and resolve it through getService on every call.
 */
public class CMService extends Service {
	private static final String TAG = "MVPN_CM";
	public static final String CONFIG_FILE_PATH = "/data/data/com.zalvidor.mvpn/files/vpnconfig.spd";
	/**
	 * The file that updateXmlConfigFile replaces completely each time a downloaded or
	 * client-supplied policy is applied.
	 */
	public static final String XML_CONFIG_FILE_PATH = "/data/data/com.zalvidor.mvpn/files/vpnconfig.xml";
	/**
	 * A fixed id, so each policy-update notification replaces the one before it instead of
	 * stacking.
	 */
	final private int NOTIFICATION_ID = 4335;

	// Holder for observers
	ConcurrentHashMap<Integer, IMvpnCmCallback> mCmServiceObservers = new ConcurrentHashMap<Integer, IMvpnCmCallback>();
	
	// Syncronize all rest api operations
	private static final Object mSyncronizer = new Object();

	// Reference to cipvpnservice
	private IVpnService mVpnService;
	/**
	 * True only from onServiceConnected with a non-null interface until disconnect or onDestroy.
	 * Every req* method checks this flag together with mVpnService and returns -1 without sending
	 * anything while unbound.
	 */
	private boolean mVpnServiceBound;
	/**
	 * The key returned when mVpnObserver is registered with the VPN service; onServiceDisconnected
	 * passes it back to deregister.
	 */
	private int mVpnServiceObserverKey;

	// Reference to rest api;
	private ConfMgrRestApi mConfMgrRestApi;

	/**
	 * The same instance must go to both bindService and unbindService, so it is created once per
	 * service object.
	 */
	private final ServiceConnection mVpnServiceConnection = new VPNServiceConnection(
			this);

	/**
	 * Registered with the VPN service after binding. Its notify method updates mState, mClientId
	 * and the REST API's established flag.
	 */
	private final IVpnObserverCallback.Stub mVpnObserver = new VpnObserverCallback(this);

	// api service binder
	private final VpnCmServiceBinder mBinder = new VpnCmServiceBinder(this);

	// REST api get http events
	private final HttpsCallbackListener mHttpsCallback = new HttpsCallbackListener();

	// Client information
	private String mClientId = "";
	/**
	 * The policy name passed to applyPolicyByName, read later when the revision answer arrives.
	 */
	private String mLastName = "";
	/**
	 * Filled in only when the apply chain sees a new revision, and persisted once that policy's
	 * content arrives.
	 */
	private String mLastRevision = "";

	// Request ids of the user-initiated apply chain
	// rev == get policy by name revision
	// id == get policy by name content
	private long mPolicyRevId = -1;
	/**
	 * Worked example: applying "corp" returns request id 7, which is stored in mPolicyRevId. If
	 * the revision answer for 7 shows a change, the content request gets id 8, which is stored in
	 * mPolicyId. The listener matches incoming ids against these two values.
	 */
	private long mPolicyId = -1;

	// Chain call queue
	private List<Long> mServiceQueue = Collections.synchronizedList(new ArrayList<Long>());
	/**
	 * Created at the end of onCreate with the default Handler constructor, so it runs on the
	 * thread that called onCreate. A null handler skips every handler-related branch in the
	 * listener and the binder.
	 */
	private UpdatePolicyHandler mHandler;
	
	// Keep VPN State
	private EventInfo.VpnState mPreviousState = EventInfo.VpnState.UNKNOWN;
	/**
	 * Both values are shifted on every VPN event. getPolicies serves its cached list only when the
	 * last two events were both ESTABLISHED.
	 */
	private EventInfo.VpnState mState = EventInfo.VpnState.UNKNOWN;

	/**
	 * START_STICKY asks the system to recreate the service if it is killed; the intent itself is
	 * never read.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand called");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client receives the same binder, so all clients share one observer map and one
		// pair of apply-chain ids.
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			// Created while holding the lock, before any binding starts, so the VPN callbacks find
			// it set.
			mConfMgrRestApi = new ConfMgrRestApi(mHttpsCallback, this);
			// Starts the VPN service through its action intent only when its class is not among
			// the running services. The binding below is attempted in either case.
			if (!isServiceRunning()) {
				Intent cleanIntent = new Intent(
						"com.zalvidor.mvpn.service.cleanIVpnService");
				cleanIntent.putExtra("on_cm",
						"com.zalvidor.mvpn.confmgr");
				if (startService(cleanIntent) == null) {
					Log.e(TAG, "cleanIVpnService service is not started!");
				}
			}
            // BIND_AUTO_CREATE creates the target if needed. The binder arrives later in
            // VPNServiceConnection.onServiceConnected, not before bindService returns.
            if (!bindService(new Intent("com.zalvidor.mvpn.service.cleanIVpnService"), mVpnServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "cleanIVpnService service is not bound!");
            }
			try {
				ApplicationInfo app = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(),
						PackageManager.GET_META_DATA);
				// Bundle.getBoolean returns false when the meta-data key is missing, so the
				// established check stays off unless the manifest enables it.
				boolean enableEstablishedCheck = app.metaData.getBoolean("enableEstablishedCheck");
				mConfMgrRestApi.setEnableEstablishedCheck(enableEstablishedCheck);
				Log.i(TAG, "enableEstablishedCheck: " + enableEstablishedCheck);
			} catch (NameNotFoundException e) {
				Log.e(TAG, "enableEstablishedCheck not found");
			}
			Log.i(TAG, "Lock released");
		}
		// The constructor loads the persisted policy name and revision, so those values are in
		// place before any chain result is handled.
		mHandler = new UpdatePolicyHandler(this);
		if (mHandler != null) {
			Log.d(TAG, "Handler created");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Service is destroyed");
		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			if (mConfMgrRestApi != null) {
				// Background REST work is stopped first, while the binding still exists.
				mConfMgrRestApi.stopAllBackgroundThreads();
			}
			if (isServiceRunning()) {
				stopService(new Intent(
						"com.zalvidor.mvpn.service.IVpnService"));
			}
			// Unbinding a connection that was never bound throws IllegalArgumentException, which
			// is why the flag is checked.
			if (mVpnServiceBound) {
				unbindService(mVpnServiceConnection);
				mVpnService = null;
				mVpnServiceBound = false;
			}
			Log.i(TAG, "Lock released");
		}
		if (mHandler != null) {
			// Removes any pending chain message so the handler does not fire after the service is
			// gone.
			mHandler.stopUpdate();
		}
	}

	// Observer callback notification
	private void notifyError(long requestId, int errorCode, String errorMessage) {
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.error(requestId);
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
	}

	// Observer callback notification
	private void notifyDefaultPolicy(long requestId, String policy) {
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.policyReceived(policy, requestId);
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
	}

	// Observer callback notification
	private void notifyPolicyByName(long requestId, String policy) {
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.policyReceived(policy, requestId);
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
	}

	// Observer callback notification
	private void notifyDefaultPolicyRev(long requestId, String revision) {
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.policyRevisionReceived(revision, requestId);
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
	}

	// Observer callback notification
	private void notifyPolicyByNameRev(long requestId, String revision) {
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.policyRevisionReceived(revision, requestId);
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
	}

	// Observer callback notification
	private void notifyPolicyList(long requestId, PolicyList policyList) {
		// Reduces the list to policy names and skips null entries, so [A, null, B] becomes ["A",
		// "B"]. A null list or a null inner list still produces a callback, carrying an empty
		// array.
		ArrayList<String> policies = new ArrayList<String>();
		if (policyList != null && policyList.getPolicyList() != null) {
			for (Policy item : policyList.getPolicyList()) {
				if (item != null) { 					// skip empty entries
					policies.add(item.getPolicyName());
				}
			}
		}
		String[] policiesArray = new String[policies.size()];
		policies.toArray(policiesArray);
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.policyListReceived(policiesArray, requestId);
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
	}

	// Observer callback notification
	private void notifyPolicyListRev(long requestId, String revision) {
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.policyListRevisionReceived(revision, requestId);
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
	}

	/**
	 * Called only by the update handler after the file has been written. It also posts the
	 * status-bar notification.
	 */
	private void notifyPolicyUpdated() {
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.policyUpdated();
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
		showNotification();
	}

	/**
	 * Fired by the update handler once a new list has been stored, and before its policy revision
	 * is requested.
	 */
	private void notifyPolicyListUpdated() {
		for (Map.Entry<Integer, IMvpnCmCallback> entry : mCmServiceObservers.entrySet()) {
			Log.d(TAG, "Invoke callback " + entry.getValue().hashCode());
			IMvpnCmCallback observer = entry.getValue();
			try {
				observer.policyListUpdated();
			} catch (RemoteException e) {
				Log.w(TAG, "Can't call callback of " + observer.hashCode() + " (RemoteException)");
			}
		}
	}
	
	/**
	 * Writes the file first and returns false without touching the timers if the write fails. On
	 * success it parses the same XML into a Policy and copies its retry and expire settings into
	 * the REST API. UpdatePolicyHandler.onPolicy relies on the false result to roll back its
	 * revision.
	 */
	private boolean updateXmlConfigFile(String xml) {
		Log.i(TAG, "Updating xml config file: " + xml);
		if (writeXmlConfigFile(xml) == false) {
			return false;
		}
		synchronized (mSyncronizer) {
			if (mConfMgrRestApi != null) {
				Policy policy = new Policy(xml);
				mConfMgrRestApi.setRetryLimit(policy.retryLimit());
				mConfMgrRestApi.setRetryTimer(policy.retryTimer());
				mConfMgrRestApi.setRetryTimerMax(policy.retryTimerMax());
				mConfMgrRestApi.setExpireTimer(policy.expireTimer());
				Log.d(TAG, "Set retryLimit to " + policy.retryLimit());
				Log.d(TAG, "Set retryTimer to " + policy.retryTimer());
				Log.d(TAG, "Set retryTimerMax to " + policy.retryTimerMax());
				Log.d(TAG, "Set expireTimer to " + policy.expireTimer());
			}
		}
		return true;
	}
	/**
	 * The notification text reads the handler's current policy name, so callers set the name
	 * before calling this method, as onPolicyByName does.
	 */
	private void showNotification() {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent settingsIntent= new Intent();
        settingsIntent.setClassName("com.zalvidor.mvpn", "com.zalvidor.mvpn.settings.MainActivity");
        settingsIntent.setAction(Intent.ACTION_MAIN);
 
		// An explicit component intent opens the settings activity. Request code 0 and flags 0
		// mean the same PendingIntent is reused for every notification.
		PendingIntent notificationIntent = PendingIntent.getActivity(this
                .getBaseContext(), 0, settingsIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.notification_icon_service)
				.setTicker(mHandler.getPolicyName() + " is updated")
				.setContentTitle(
						getString(R.string.status_vpn_name))
				.setContentText(mHandler.getPolicyName() + " is updated")
				.setWhen(System.currentTimeMillis())
				.setContentIntent(notificationIntent);
		Notification notification = builder.build();
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Each callback offers the result to the handler first; when the handler claims it, observers
	 * are not notified here. Unclaimed results are then matched against the apply-chain ids and
	 * finally sent to every observer.
	 */
	private class HttpsCallbackListener implements IEventListener {
		@Override
		public void onError(long requestId, int errorCode, String errorMessage) {
			Log.i(TAG, "onError: " + requestId + " " + errorCode + " " + errorMessage);
			if (mHandler != null) {
				// A true result means the error belongs to the periodic chain's current step; the
				// handler has already notified observers and rescheduled.
				if (mHandler.onError(requestId, errorMessage) == true) {
					Log.w(TAG, "Internal callback. Ignoring user notification");
					return;
				}
			}
			// reschedule updates if the apply chain failed
			if ((mServiceQueue.indexOf(requestId) != -1)
					&& (requestId == mPolicyId || requestId == mPolicyRevId)) {
				if (mHandler != null) {
					mHandler.scheduleUpdate();
				}
			}
			notifyError(requestId, errorCode, errorMessage);
		}

		@Override
		public void onDefaultPolicy(long requestId, String policy) {
			Log.i(TAG, "onDefaultPolicy: " + requestId);
			notifyDefaultPolicy(requestId, policy);
		}

		@Override
		public void onPolicyByName(long requestId, String policy) {
			Log.i(TAG, "onPolicyByName: " + requestId);
			if (mHandler != null) {
				if (mHandler.onPolicy(requestId, policy) == true) {
					Log.w(TAG, "Internal callback. Ignoring user notification");
					return;
				}
			}
			// Only the content answer of the apply chain reaches this block. It records and
			// persists the applied name and the revision captured in onPolicyByNameRev, then
			// announces the change.
			if (((mServiceQueue.indexOf(requestId) != -1) && (requestId == mPolicyId))) {
				// remember the applied policy
				if (mHandler != null) {
					mHandler.setPolicyName(mLastName);
					mHandler.setPolicyRevision(mLastRevision);
					mHandler.saveNewPolicy(mLastRevision, mLastName);
					showNotification();
				}
			}
			notifyPolicyByName(requestId, policy);
		}

		@Override
		public void onDefaultPolicyRev(long requestId, String revision) {
			Log.i(TAG, "onDefaultPolicyRev: " + requestId);
			notifyDefaultPolicyRev(requestId, revision);
		}

		@Override
		public void onPolicyByNameRev(long requestId, String revision) {
			Log.i(TAG, "onPolicyByNameRev: " + requestId);
			if (mHandler != null) {
				if (mHandler.onPolicyRev(requestId, revision) == true) {
					Log.w(TAG, "Internal callback. Ignoring user notification");
					return;
				}
			}
			final int queueIndex = mServiceQueue.indexOf(requestId);
			if (mHandler != null && (queueIndex != -1)) {
				// Example: stored "default" at revision r5. Applying "default" and getting r5 back
				// reports error -1 and fetches nothing. Getting r6 stores r6 and queues a content
				// request. In both cases observers still receive the revision below.
				if (requestId == mPolicyRevId) {
					if (!(mHandler.getPolicyRevision().equals(revision)
						&& mHandler.getPolicyName().equals(mLastName))) {
						mLastRevision = revision;
						// Chain next call
						mPolicyId = reqPolicyByName(mLastName);
						mServiceQueue.add(mPolicyId);
					} else {
						notifyError(requestId, -1, "Policy revision isn't changed.");
					}
				}
			}
			notifyPolicyByNameRev(requestId, revision);
		}

		@Override
		public void onPolicyList(long requestId, PolicyList policyList) {
			Log.i(TAG, "onPolicyList: " + requestId);
			if (mHandler != null) {
				if (mHandler.onPolicyList(requestId, policyList) == true) {
					Log.w(TAG, "Internal callback. Ignoring user notification");
					return;
				}
			}
			// A list fetched by a client request also refreshes the handler's cache and the
			// persisted copy, which getLastPolicies and getPolicies read later.
			if (mHandler != null) {
				mHandler.saveNewPolicyList(policyList.getPolicyListRevision(),
						policyList.getXmlString());
			}
			notifyPolicyList(requestId, policyList);
		}

		@Override
		public void onPolicyListRev(long requestId, String revision) {
			Log.i(TAG, "onPolicyListRev: " + requestId);
			if (mHandler != null) {
				if (mHandler.onPolicyListRev(requestId, revision) == true) {
					Log.w(TAG, "Internal callback. Ignoring user notification");
					return;
				}
			}
			notifyPolicyListRev(requestId, revision);
		}

		@Override
		public void onTimers(long timerMin, long timerMax) {
			if (mHandler != null) {
				mHandler.setSessionWindow(timerMin, timerMax);
				mHandler.scheduleUpdate();
			}
		}

	}

	/**
	 * Throws instead of returning null so each caller can exit with its own failure value, such as
	 * -1, null or false.
	 */
	private static CMService getService(WeakReference<CMService> mServiceRef)
			throws WeakObjectNotFoundException {
		CMService service = mServiceRef.get();
		if (service == null) {
			Log.e(TAG, "CMService object not exists");
			throw new WeakObjectNotFoundException();
		}
		return service;
	}

	// Binder exposed to clients
	private static class VpnCmServiceBinder extends IMvpnCmService.Stub {

		/**
		 * A weak reference, so remote clients holding this binder do not keep the service object
		 * alive.
		 */
		private WeakReference<CMService> mServiceRef;

		public VpnCmServiceBinder(CMService mService) {
			this.mServiceRef = new WeakReference<CMService>(mService);
		}

		@Override
		public int registerCallback(IMvpnCmCallback cmServiceCallback) throws RemoteException {
			int key = -1;
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return key;
			}
			if (cmServiceCallback != null) {
				key = cmServiceCallback.hashCode();
				service.mCmServiceObservers.put(key, cmServiceCallback);
				Log.d(TAG, "Register callback " + key);
			} else {
				Log.e(TAG, "Cannot register callback");
			}
			return key;
		}

		@Override
		public void unregisterCallback(int key) throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return;
			}
			if (key != -1) {
				service.mCmServiceObservers.remove(key);
				Log.d(TAG, "Unregister callback " + key);
			} else {
				Log.e(TAG, "Cannot unregister callback");
			}
		}

		@Override
		public long getDefaultPolicy() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return -1;
			}
			if (service.mHandler != null) {
				service.mHandler.stopUpdate();
			}
			return service.reqDefaultPolicy();
		}

		@Override
		public long getDefaultPolicyRevision() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return -1;
			}
			if (service.mHandler != null) {
				service.mHandler.stopUpdate();
			}
			return service.reqDefaultPolicyRev();
		}

		@Override
		public long getPolicyByName(String policy) throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return -1;
			}
			if (service.mHandler != null) {
				service.mHandler.stopUpdate();
			}
			return service.reqPolicyByName(policy);
		}

		@Override
		public long getPolicyRevisionByName(String policy) throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return -1;
			}
			if (service.mHandler != null) {
				service.mHandler.stopUpdate();
			}
			return service.reqPolicyRevByName(policy);
		}

		@Override
		public long getPolicies() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return -1;
			}
			if (service.mHandler != null) {
				// Read before the stop call, which empties the cached list
				String policies = service.mHandler.getPolicies();
				service.mHandler.stopUpdate();
				// Example: events DISCONNECTED, then ESTABLISHED make the previous and current
				// states differ, so the list is fetched from the network. Once a second
				// ESTABLISHED event follows, the cached string is parsed and delivered with
				// request id 0.
				if (service.mState == EventInfo.VpnState.ESTABLISHED
						&& service.mPreviousState == service.mState) {
					PolicyList pl =
							MvpnXmlUtils.getPolicyList(policies);
					service.notifyPolicyList(0, pl);
					return 0;
				}
			}
			return service.reqPolicyList();
		}

		@Override
		public long getPoliciesRevision() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return -1;
			}
			if (service.mHandler != null) {
				service.mHandler.stopUpdate();
			}
			return service.reqPolicyListRev();
		}

		@Override
		public void applyPolicyByName(String policy) throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return;
			}
			if (service.mHandler != null) {
				if (service.mHandler.isInProgress()) {
					Log.d(TAG, "Update in progress");
					return;
				}
				service.mHandler.stopUpdate();
			}
			service.mLastName = policy;
			// The stop above cancelled the previous chain, whose ids will not be answered
			service.mServiceQueue.clear();
			// If the VPN is unbound, -1 is stored and queued, and no answer will ever match it.
			service.mPolicyRevId = service.reqPolicyRevByName(policy);
			service.mServiceQueue.add(service.mPolicyRevId);
		}

		@Override
		public String[] getLastPolicies() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return null;
			}
			if (service.mHandler != null) {
				String policies = service.mHandler.getPolicies();
				if (policies != null) {
					PolicyList pl = MvpnXmlUtils.getPolicyList(policies);
					if (pl != null) {
						List<String> plist = new ArrayList<String>();
						for (Policy p: pl.getPolicyList()) {
							plist.add(p.getPolicyName());
						}
						String[] strArray = new String[plist.size()];
						plist.toArray(strArray);
						return strArray;
					}
				}
			}
			return null;
		}

		@Override
		public String parseConfigFromXml(String xml) throws RemoteException {
			// A static conversion that does not depend on the service instance, so it works even
			// after the service is gone.
			return ConfMgrRestApi.generateConfigFromXml(xml);
		}

		@Override
		public boolean updateConfigFileFromXml(String xml) throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return false;
			}
			return service.updateXmlConfigFile(xml);
		}

		@Override
		public void setServersIp(String primary, String secondary) throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return;
			}
			synchronized (mSyncronizer) {
				Log.i(TAG, "Enter to synchronized section");
				if (service.mConfMgrRestApi != null) {
					if (primary != null) {
						service.mConfMgrRestApi.setServerIp(true, primary);
					} else if (secondary != null) {
						service.mConfMgrRestApi.setServerIp(false, secondary);
					}
				}
				Log.i(TAG, "Lock released");
			}
		}

		@Override
		public String getServersIp(boolean primary) throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return null;
			}
			synchronized (mSyncronizer) {
				Log.i(TAG, "Enter to synchronized section");
				// Read under the same lock that setServersIp uses, so a read never overlaps an
				// update.
				String ip = service.mConfMgrRestApi.getServerIp(primary);
				Log.i(TAG, "Lock released");
				return ip;
			}
		}

		@Override
		public String getPolicyName() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return null;
			}
			return service.mHandler.getPolicyName();
		}

		@Override
		public void setUpdateInterval(long mSec) throws RemoteException {
		}

		@Override
		public void startUpdateHandler() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return;
			}
			if (service.mHandler != null) {
				service.mHandler.startUpdate();
			}
		}

		@Override
		public void stopUpdateHandler() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return;
			}
			if (service.mHandler != null) {
				service.mHandler.stopUpdate();
			}
		}

		@Override
		public void stopAllDownloads() throws RemoteException {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				Log.e(TAG, "CMService object not exists");
				return;
			}
			synchronized (mSyncronizer) {
				if (service.mConfMgrRestApi != null) {
					service.mConfMgrRestApi.stopAllBackgroundThreads();
					service.mHandler.inProgress.set(false);
				}
			}
		}
	}

	// VPN Service Callbacks section
	private static class VPNServiceConnection implements ServiceConnection {

		/**
		 * A weak reference, like the binder's, so the binding does not keep the service alive.
		 */
		private WeakReference<CMService> mServiceRef;

		public VPNServiceConnection(CMService mService) {
			this.mServiceRef = new WeakReference<CMService>(mService);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "Service is connected");
			synchronized (mSyncronizer) {
				CMService mService;
				try {
					mService = CMService.getService(mServiceRef);
				} catch (WeakObjectNotFoundException e) {
					return;
				}
				mService.mVpnService = IVpnService.Stub.asInterface(service);
				if (mService.mVpnService != null) {
					mService.mVpnServiceBound = true;

					try {
						mService.mVpnServiceObserverKey = mService.mVpnService.register(mService.mVpnObserver);
					} catch (RemoteException e1) {
						Log.e(TAG, "Failed to register observer");
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Service is disconnected");
			synchronized (mSyncronizer) {
				CMService mService;
				try {
					mService = CMService.getService(mServiceRef);
				} catch (WeakObjectNotFoundException e) {
					// silent
					return;
				}
				try {
					mService.mVpnService.deregister(mService.mVpnServiceObserverKey);
				} catch (RemoteException e) {
					Log.e(TAG, "Failed to unregister observer");
				}
				// The binder is dead or gone either way
				mService.mVpnService = null;
				mService.mVpnServiceBound = false;
			}
		}
 
	}

	private static class VpnObserverCallback extends IVpnObserverCallback.Stub {
		private WeakReference<CMService> mServiceRef;

		public VpnObserverCallback(CMService mService) {
			this.mServiceRef = new WeakReference<CMService>(mService);
		}

		@Override
		public void notify(List<EventInfo> events) throws RemoteException {
			synchronized (mSyncronizer) {
				Log.d(TAG, "Notification from MVPNService");
				CMService mService;
				try {
					mService = CMService.getService(mServiceRef);
				} catch (WeakObjectNotFoundException e) {
					Log.e(TAG, "CMService object not exists");
					return;
				}

				for (EventInfo event : events) {
					VpnState state = VpnState.values()[event.getState()];
					boolean established = (state == VpnState.ESTABLISHED);
					if (mService.mConfMgrRestApi != null) {
						mService.mConfMgrRestApi.setEstablished(established);
						mService.mConfMgrRestApi.setRootCert(event.getRootCert());
					}
					// The client id is fetched from the VPN service only while established and is
					// null otherwise; every later request sends it as clientId.
					mService.mClientId = established ? mService.mVpnService.getUserId() : null;
					mService.mPreviousState = mService.mState;
					mService.mState = state;
					if (established && mService.mPreviousState != mService.mState && mService.mHandler != null && mService.mConfMgrRestApi != null) {
						mService.mHandler.startUpdate();
					} else if (!established && mService.mHandler != null) {
						if (mService.mConfMgrRestApi != null) {
							mService.mConfMgrRestApi.stopAllBackgroundThreads();
						}
						mService.mHandler.stopUpdate();
					}
					Log.i(TAG, "State: " + (established ? "ESTABLISHED" : "DISCONNECTED"));
				}
			}

		}
	}

	/**
	 * Runs the periodic chain: list revision, then the list if it changed, then the revision of
	 * the saved policy, then its content if that changed, and finally writing the config file.
	 * requestId holds the single outstanding step, and results with any other id are left to the
	 * caller.
	 */
	private static class UpdatePolicyHandler extends Handler {
		private WeakReference<CMService> mServiceRef;
		public static final String TAG = "MVPN_CM [HANDLER]";
		/**
		 * Each chain step overwrites this, so a late answer to an earlier step no longer matches
		 * and passes through to the observers.
		 */
		private long requestId = -1;
		/**
		 * The policy to keep updated; it falls back to "default" when the downloaded list no
		 * longer contains it.
		 */
		private String policyName = "default";
		private String policyRev = "";
		private String policyList = "";
		private String policyListRev = "";
		/**
		 * The revision in place before the current download, restored by onPolicy if the file
		 * write fails.
		 */
		private String oldPolicyRev = "";
		private String oldPolicyListRev = "";

		// Timers relative (delays)
		private long timerMin = 0;
		/**
		 * Both timers are in seconds; getNextUpdateTime converts timerMin to milliseconds.
		 */
		private long timerMax = 0;
		/**
		 * Set when a chain run starts and cleared by stopUpdate and scheduleUpdate;
		 * applyPolicyByName refuses to start while it is true.
		 */
		private AtomicBoolean inProgress = new AtomicBoolean();

		// Preferences strings
		private static final String PREFS_POLICY_LIST = "policy_list";
		private static final String PREFS_POLICY_LIST_REVISION = "policy_list_revision";
		private static final String PREFS_POLICY_REVISION = "policy_revision";
		private static final String PREFS_POLICY_NAME = "policy_name";

		// Command types
		public static final int HANDLE_MESSAGE_GET_POLICY_BY_NAME = 1;
		public static final int HANDLE_MESSAGE_STOP_UPDATING = 2;
		public static final int HANDLE_MESSAGE_START_UPDATING = 3;
		public static final int HANDLE_MESSAGE_PROCESS_UPDATE_CHAIN = 4;

		// Timer parameters
		public static final int DEFAULT_TIMER_MIN = 24 * 60 * 60;
		/**
		 * Twenty-five hours in seconds, used when the server sends no maximum.
		 */
		public static final int DEFAULT_TIMER_MAX = 25 * 60 * 60;

		/**
		 * The caller still holds the service strongly, so restorePolicyFromConfig can resolve the
		 * weak reference here.
		 */
		public UpdatePolicyHandler(CMService mService) {
			this.mServiceRef = new WeakReference<CMService>(mService);
			restorePolicyFromConfig();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_MESSAGE_START_UPDATING:
				Log.d(TAG, "handleMessage(HANDLE_MESSAGE_START_UPDATING)"
						+ " delayed for " + msg.arg1 + " millies");
				break;
			case HANDLE_MESSAGE_STOP_UPDATING:
				Log.d(TAG, "handleMessage(HANDLE_MESSAGE_STOP_UPDATING)");
				break;
			case HANDLE_MESSAGE_PROCESS_UPDATE_CHAIN:
				Log.d(TAG, "handleMessage(HANDLE_MESSAGE_PROCESS_UPDATE_CHAIN)");
				CMService service;
				try {
					service = CMService.getService(mServiceRef);
				} catch (WeakObjectNotFoundException e) {
					break;
				}
				// Step one of the chain asks for the policy-list revision. The remaining steps are
				// driven by the on* methods below as answers arrive.
				requestId = service.reqPolicyListRev();
				inProgress.set(true);
				break;
			}
		}

		public void startUpdate(long delay) {
			Log.i(TAG, "Start update");
			// The chain runs after the delay in milliseconds; startUpdate() runs it immediately.
			sendEmptyMessageDelayed(HANDLE_MESSAGE_PROCESS_UPDATE_CHAIN, delay);
		}

		public void startUpdate() {
			startUpdate(0);
		}

		public void stopUpdate(long delay) {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				return;
			}
			Log.i(TAG, "Stop update");
			// Pending chain runs are removed before the downloads are cancelled, so nothing new
			// starts in between.
			removeMessages(HANDLE_MESSAGE_PROCESS_UPDATE_CHAIN);
			synchronized (mSyncronizer) {
				service.mConfMgrRestApi.stopAllBackgroundThreads();
			}
			inProgress.set(false);
			// Clearing the in-memory list revision makes the next run see any server revision as
			// new, so it downloads the list again; the persisted preferences keep their copy.
			policyList = "";
			policyListRev = "";
		}

		public void stopUpdate() {
			stopUpdate(0);
		}

		public boolean isInProgress() {
			return inProgress.get();
		}

		/**
		 * Claims only errors for its current step. It notifies observers itself and schedules a
		 * fresh run after timerMin, then returns true so the listener does not notify them a
		 * second time.
		 */
		public boolean onError(long id, String error) {
			if (requestId == id) {
				try {
					CMService.getService(mServiceRef).notifyError(id, 0, error);
				} catch (WeakObjectNotFoundException e) {
					return false;
				}
				scheduleUpdate();
				return true;
			}
			return false;
		}

		/**
		 * policyRev was already advanced in onPolicyRev. A successful write persists it and
		 * announces the update; a failed write restores the previous revision so the next run sees
		 * a change and downloads again.
		 */
		public boolean onPolicy(long id, String policy) {
			Log.d(TAG, "onPolicy");
			if (requestId != id) {
				Log.d(TAG, "onPolicy: wrong policy id");
				return false;
			}
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				return false;
			}
			Log.d(TAG, "UpdatePolicyHandler.onPolicy(" + id + ")");
			Log.d(TAG, "UpdatePolicyHandler: updating policy '" + policyName + "'");
			if (service.updateXmlConfigFile(policy)) {
				saveNewPolicy(policyRev, policyName);
				Log.i(TAG , "Policy '" + policyName + "' received");
				service.notifyPolicyUpdated();
			} else {
				Log.w(TAG, "Couldn't update config file. Rollback revision");
				policyRev = oldPolicyRev;
			}
			return true;
		}

		/**
		 * Example: stored r5 and answer r6 save r5 as oldPolicyRev, adopt r6 and request the
		 * content. An answer of r5 ends the run without downloading.
		 */
		public boolean onPolicyRev(long id, String revision) {
			Log.d(TAG, "onPolicyRev");
			if (requestId != id) {
				Log.d(TAG, "onPolicyRev: wrong policy rev id");
				return false;
			}
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				return false;
			}
			Log.d(TAG, "UpdatePolicyHandler.onPolicyRev(" + id + ")");
			if (!policyRev.equals(revision)) {
				Log.i(TAG, "Request policy '" + policyName + "'");
				oldPolicyRev = policyRev;
				policyRev = revision;
				requestId = service.reqPolicyByName(policyName);
			} else {
				Log.i(TAG, "No policy updated by rev");
			}
			return true;
		}

		/**
		 * Persists the list under the revision stored by onPolicyListRev. Example: saved name
		 * "lab" with a list of ["default", "corp"] falls back to "default" before that policy's
		 * revision is requested.
		 */
		public boolean onPolicyList(long id, PolicyList policyList) {
			Log.d(TAG, "onPolicyList");
			if (requestId != id) {
				Log.d(TAG, "onPolicyListRev: wrong policy list rev id");
				return false;
			}
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				return false;
			}
			Log.d(TAG, "UpdatePolicyHandler.onPolicyList(" + id + ")");
			saveNewPolicyList(policyListRev, policyList.getXmlString());
			boolean found = false;
			for (Policy p: policyList.getPolicyList()) {
				if (p.getPolicyName().equals(policyName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				policyName = "default";
			}
			Log.i(TAG, "Request policy '" + policyName + "' revision");
			requestId = service.reqPolicyRevByName(policyName);
			// Notify observers that the policy list changed
			service.notifyPolicyListUpdated();
			return true;
		}

		/**
		 * A new list revision leads to downloading the list. An unchanged revision skips directly
		 * to the policy revision step.
		 */
		public boolean onPolicyListRev(long id, String revision) {
			Log.d(TAG, "onPolicyListRev");
			if (requestId != id) {
				Log.d(TAG, "onPolicyListRev: wrong policy list rev id");
				return false;
			}
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				return false;
			}
			Log.d(TAG, "UpdatePolicyHandler.onPolicyListRev(" + id + ")");
			if (!policyListRev.equals(revision)) {
				Log.i(TAG, "onPolicyListRev: request updating policy list");
				oldPolicyListRev = policyListRev;
				policyListRev = revision;
				requestId = service.reqPolicyList();
			} else {
				Log.i(TAG, "No policy list updated by rev.");
				requestId = service.reqPolicyRevByName(policyName);
			}
			return true;
		}

		public void setPolicyName(String name) {
			policyName = name;
		}

		/**
		 * Keeps the replaced value in oldPolicyRev, the same way onPolicyRev does.
		 */
		public void setPolicyRevision(String rev) {
			oldPolicyRev = policyRev;
			policyRev = rev;
		}

		public String getPolicyRevision() {
			return policyRev;
		}

		public String getPolicyName() {
			return policyName;
		}

		public String getPolicies() {
			return policyList;
		}

		/**
		 * Only the name and revision are restored; the cached list starts as "" until a chain run
		 * or a list request fills it.
		 */
		private void restorePolicyFromConfig() {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				return;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
			policyRev = prefs.getString(PREFS_POLICY_REVISION, "");
			policyName = prefs.getString(PREFS_POLICY_NAME, "default");
		}

		/**
		 * Updates memory first. A null argument is kept in memory but leaves the stored value
		 * unchanged. commit writes synchronously on the calling thread.
		 */
		public void saveNewPolicy(String rev, String name) {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				return;
			}
			policyRev = rev;
			policyName = name;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			if (rev != null) {
				editor.putString(PREFS_POLICY_REVISION, rev);
			}
			if (name != null) {
				editor.putString(PREFS_POLICY_NAME, name);
			}
			editor.commit();
		}

		/**
		 * Persists both values together so the stored list always matches its revision.
		 */
		public void saveNewPolicyList(String revision, String list) {
			CMService service;
			try {
				service = CMService.getService(mServiceRef);
			} catch (WeakObjectNotFoundException e) {
				return;
			}
			policyListRev = revision;
			policyList = list;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_POLICY_LIST_REVISION, revision);
			editor.putString(PREFS_POLICY_LIST, list);
			editor.commit();
		}

		/**
		 * Zero means use the default. Example: (0, 7200) sets timerMin to 86400 and timerMax to
		 * 7200.
		 */
		public void setSessionWindow(long min, long max) {
			Log.i(TAG, "New session window applied. " + "TimerMin = " + min
					+ "s " + "TimerMax = " + max + "s");
			timerMin = min == 0 ? DEFAULT_TIMER_MIN : min;
			timerMax = max == 0 ? DEFAULT_TIMER_MAX : max;
		}

		/**
		 * Clears inProgress and every pending message, then queues exactly one run. Example:
		 * timerMin 3600 gives a delay of 3,600,000 ms.
		 */
		public void scheduleUpdate() {
			long updateTime = getNextUpdateTime();
			Log.d(TAG, "Schedule next update. Update time: " + (updateTime / 1000) + "s");
			inProgress.set(false);
			removeMessages(HANDLE_MESSAGE_PROCESS_UPDATE_CHAIN);
			removeMessages(HANDLE_MESSAGE_START_UPDATING);
			removeMessages(HANDLE_MESSAGE_STOP_UPDATING);
			sendEmptyMessageDelayed(HANDLE_MESSAGE_PROCESS_UPDATE_CHAIN, updateTime);
		}

		/**
		 * Converts the seconds value to milliseconds and replaces 0 with the default first, so the
		 * delay is never zero.
		 */
		private long getNextUpdateTime() {
			if (timerMin == 0) {
				timerMin = DEFAULT_TIMER_MIN;
			}
			return timerMin * 1000;
		}
	}

	/**
	 * The bound check and the request are made under one lock. generateInitialParams takes the
	 * same lock again, which works because Java monitors are reentrant.
	 */
	private long reqDefaultPolicy() {
		Log.i(TAG, "reqDefaultPolicy called");
		long requestId = -1;

		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			if (mVpnServiceBound && mVpnService != null) {
				if (mConfMgrRestApi != null) {
					requestId = mConfMgrRestApi.requestOp(OpCode.GET_DEFAULT_POLICY, generateInitialParams());
				}
			}
			Log.i(TAG, "Lock released");
		}
		return requestId;
	}

	private long reqDefaultPolicyRev() {
		Log.i(TAG, "reqDefaultPolicyRev called");
		long requestId = -1;
		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			if (mVpnServiceBound && mVpnService != null) {
				if (mConfMgrRestApi != null) {
					requestId = mConfMgrRestApi.requestOp(OpCode.GET_DEFAULT_POLICY_REV, generateInitialParams());
				}
			}
			Log.i(TAG, "Lock released");
		}
		return requestId;
	}

	/**
	 * Adds the policy name under "name" on top of the base parameters.
	 */
	private long reqPolicyByName(String policyName) {
		Log.i(TAG, "reqPolicyByName called");
		long requestId = -1;
		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			if (mVpnServiceBound && mVpnService != null) {
				if (mConfMgrRestApi != null) {
					Map<String, Object> params = generateInitialParams();
					params.put("name", policyName);
					requestId = mConfMgrRestApi.requestOp(OpCode.GET_POLICY_BY_NAME, params);
				}
			}
			Log.i(TAG, "Lock released");
		}
		return requestId;
	}

	/**
	 * Sends the same "name" parameter as reqPolicyByName, but with the revision opcode.
	 */
	private long reqPolicyRevByName(String policyName) {
		Log.i(TAG, "reqPolicyRevByName called");
		long requestId = -1;
		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			if (mVpnServiceBound && mVpnService != null) {
				if (mConfMgrRestApi != null) {
					Map<String, Object> params = generateInitialParams();
					params.put("name",
							policyName);
					requestId = mConfMgrRestApi.requestOp(
							OpCode.GET_POLICY_BY_NAME_REV, params);
				}
			}
			Log.i(TAG, "Lock released");
		}
		return requestId;
	}

	private long reqPolicyList() {
		Log.i(TAG, "reqPolicyList called");
		long requestId = -1;
		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			if (mVpnServiceBound && mVpnService != null) {
				if (mConfMgrRestApi != null) {
					requestId = mConfMgrRestApi.requestOp(
							OpCode.GET_POLICY_LIST, generateInitialParams());
				}
			}
			Log.i(TAG, "Lock released");
		}
		return requestId;
	}

	/**
	 * Also used as step one of the periodic chain from handleMessage.
	 */
	private long reqPolicyListRev() {
		Log.i(TAG, "reqPolicyListRev called");
		long requestId = -1;
		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			if (mVpnServiceBound && mVpnService != null) {
				if (mConfMgrRestApi != null) {
					requestId = mConfMgrRestApi.requestOp(
							OpCode.GET_POLICY_LIST_REV, generateInitialParams());
				}
			}
			Log.i(TAG, "Lock released");
		}
		return requestId;
	}

	/**
	 * Each call builds a fresh map, so a name a caller adds never carries over to another request.
	 * The clientId is null while the VPN is not established.
	 */
	private Map<String, Object> generateInitialParams() {
		// Base request parameters with the client id
		Map<String, Object> params = new HashMap<String, Object>();
		synchronized (mSyncronizer) {
			Log.i(TAG, "Enter to synchronized section");
			params.put("clientId", mClientId);
			Log.i(TAG, "Lock released");
			return params;
		}
	}

	private boolean writeXmlConfigFile(String config) {
		return writeConfig(XML_CONFIG_FILE_PATH, config);
	}

	/**
	 * FileOutputStream truncates an existing file. Bytes are written in the platform default
	 * charset. Close is attempted even after a failed write, and any failure makes the result
	 * false.
	 */
	private boolean writeConfig(String filename, String config) {
		Log.i(TAG, "writeConfig called");
		File outputFile = new File(filename);
		FileOutputStream stream = null;
		boolean result = true;
		try {
			stream = new FileOutputStream(outputFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found: " + filename);
			return false;
		}

		try {
			stream.write(config.getBytes());
		} catch (IOException e1) {
			Log.e(TAG, "Can't write to file: " + filename);
			result = false;
		}

		try {
			stream.close();
		} catch (IOException e1) {
			Log.e(TAG, "Can't close file: " + filename);
			result = false;
		}
		return result;
	}

	/**
	 * Looks for the VPN service's class name among all running services; the Integer.MAX_VALUE
	 * limit means none are left out.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.zalvidor.mvpn.service.CIPVpnService".equals(service.service.getClassName()))
				return true;
		}
		return false;
	}
}
