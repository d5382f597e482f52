/*
 * Proxies every IVpnService call from its own clients to CIPVpnService, which it binds when
 * started. onStartCommand decides whether to bind. VpnServiceConnection stores the remote
 * interface, sets mBound and wakes threads waiting on lockObject. Each VpnServiceBinder method
 * first calls isBound, which can block a binder thread for up to WAIT_TIMEOUT, and then forwards
 * the call unchanged. Both inner classes hold the Api only weakly, so a collected Api makes every
 * call throw RemoteException. setCredentials also keeps a single AccountManager account in step
 * with the login credentials it forwards.
 */
package com.zalvidor.mvpn.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.mvpn.api.Credentials;
import com.zalvidor.mvpn.api.IVpnCertificatesCallback;
import com.zalvidor.mvpn.api.IVpnObserverCallback;
import com.zalvidor.mvpn.api.IVpnRequestStatusCallback;
import com.zalvidor.mvpn.api.IVpnService;
import com.zalvidor.mvpn.api.StatisticInfo;
import com.zalvidor.mvpn.common.VpnResolver;

import java.lang.ref.WeakReference;

/**
 * Creates and manages the connection to
 * {@link CIPVpnService} service
 */

public class Api extends Service {

    /**
     * In milliseconds, and used as one single wait in isBound, so a call made while unbound blocks
     * for at most 10000 ms (10 s) before it fails.
     */
    private static final int WAIT_TIMEOUT = 10000;
    private static final String TAG = "MVPN_API_PROXY";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before the
     * first connection and after a disconnect. The binder methods use it only after isBound has
     * returned true.
     */
    private IVpnService mApiService;
    /**
     * Volatile because the connection callbacks write it while binder threads read it, both inside
     * and outside lockObject.
     */
    private volatile boolean mBound;

    // Waits for mBound to become true
    private Object lockObject = new Object();

    /**
     * The single stub that onBind hands to every client.
     */
    private final VpnServiceBinder mBinder = new VpnServiceBinder(this);
    /**
     * The same object must go to both bindService and unbindService, so it is created once per Api
     * instance.
     */
    private VpnServiceConnection mConnection = new VpnServiceConnection(this);

    /**
     * A static inner class for ServiceConnection holding a weak reference
     * to the Api service
     */
    private static class VpnServiceConnection implements ServiceConnection {
        /**
         * Weak, so the connection does not keep the Api reachable. get() returns null once the Api
         * has been collected, and the callbacks then only log.
         */
        private WeakReference<Api> mApiServiceRef;

        public VpnServiceConnection(Api service) {
            mApiServiceRef = new WeakReference<Api>(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service is disconnected");
            Api s = mApiServiceRef.get();
            if (s != null) {
                // Unbound until the service connects again, so calls report a remote error
                s.mBound = false;
                s.mApiService = null;
            } else {
                Log.e(TAG, "Api object already removed.");
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service is connected");
            Api s = mApiServiceRef.get();
            if (s != null) {
                // asInterface wraps the binder in a proxy, or returns it directly when it is local
                // to this process. If it comes back null, mBound stays false and waiting callers
                // time out.
                s.mApiService = IVpnService.Stub.asInterface(service);
                if (s.mApiService != null) {
                    // mBound is set before notifyAll, so a thread woken in isBound reads true when
                    // it checks again.
                    s.mBound = true;
                    synchronized (s.lockObject) {
                        // signal that bound becomes true
                        Log.i(TAG, "Notifying about service connected event");
                        s.lockObject.notifyAll();
                    }
                } else {
                    Log.e(TAG, "Service is null!");
                }
            } else {
                Log.e(TAG, "Api object already removed.");
            }
        }
    }

    /**
     * A static inner class for API holding a weak reference
     * to the Api service
     */
    private static class VpnServiceBinder extends IVpnService.Stub {
        private WeakReference<Api> mApiServiceRef;

        public VpnServiceBinder(Api service) {
            mApiServiceRef = new WeakReference<Api>(service);
        }

        @Override
        public int setRemoteGateway(String remote_gateway)
                throws RemoteException {
            // Every proxied method starts the same way: it resolves the weak reference, then
            // isBound may block for up to 10 s. Either failure throws a RemoteException with no
            // message, and the caller cannot tell which one happened.
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            // The backing service's return code passes through unchanged.
            return service.mApiService.setRemoteGateway(remote_gateway);
        }

        @Override
        public int setCredentials(Credentials cred)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }

            // Null credentials return 0 without reaching the backing service. For the login schema,
            // the username and password are first mirrored into AccountManager; the result of that
            // update does not change what is returned.
            int result = 0;
            if (cred != null) {
                if (cred.getAuthSchema() == Credentials.AUTH_SCHEMA_LOGIN) {
                    String user = cred.getUsername();
                    String pass = cred.getPassword();
                    service.updateAccount(user, pass);
                }
                result = service.mApiService.setCredentials(cred);
            }
            return result;
        }

        @Override
        public int setAutoconnect(boolean value)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            return service.mApiService.setAutoconnect(value);
        }

        @Override
        public void getStatus()
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            service.mApiService.getStatus();
        }

        @Override
        public void getStatisticInfo(int tunnelId, StatisticInfo statisticInfo)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            service.mApiService.getStatisticInfo(tunnelId, statisticInfo);
        }


        @Override
        public String getRemoteGateway()
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            return service.mApiService.getRemoteGateway();
        }

        @Override
        public void getCredentials(Credentials credentials)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            service.mApiService.getCredentials(credentials);
        }

        @Override
        public String getUserId()
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            return service.mApiService.getUserId();
        }

        @Override
        public boolean getAutoconnect()
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            return service.mApiService.getAutoconnect();
        }

        @Override
        public void getCertificates()
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            service.mApiService.getCertificates();
        }

        /**
         * The returned id comes straight from the backing service. This proxy keeps no record of
         * registrations, so deregister simply forwards whatever id it is given.
         */
        @Override
        public int register(IVpnObserverCallback observer)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            return service.mApiService.register(observer);
        }

        @Override
        public void deregister(int id)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            service.mApiService.deregister(id);
        }

        @Override
        public int registerRequestStatusCallback(IVpnRequestStatusCallback observer)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            return service.mApiService.registerRequestStatusCallback(observer);
        }

        @Override
        public void deregisterRequestStatusCallback(int id)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            service.mApiService.deregisterRequestStatusCallback(id);
        }

        @Override
        public int registerCertificatesCallback(IVpnCertificatesCallback observer)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            return service.mApiService.registerCertificatesCallback(observer);
        }

        @Override
        public void deregisterCertificatesCallback(int id)
                throws RemoteException {
            Api service = mApiServiceRef.get();
            if (service == null || !service.isBound()) {
                throw new RemoteException();
            }
            service.mApiService.deregisterCertificatesCallback(id);
        }
    }

    /**
     * Binding to this service does not bind CIPVpnService, because only onStartCommand does that.
     * A client that binds without starting it gets a RemoteException after each 10 s wait.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Each flag becomes true only when its extra holds exactly the matching string. A missing
        // intent, missing extras or a missing key all leave the flag false.
        boolean isAmeIntent = false;
        boolean isSettingsIntent = false;
        boolean isCmIntent = false;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String onIntentValue = bundle.getString("on_intent");
                if (onIntentValue != null) {
                    isAmeIntent = onIntentValue.equals("com.zalvidor.intent.action.AME_USER_LOGGED_IN");
                }

                String onSettingsValue = bundle.getString("on_settings");
                if (onSettingsValue != null) {
                    isSettingsIntent = onSettingsValue.equals("com.zalvidor.mvpn.settings");
                }

                String onCmValue = bundle.getString("on_cm");
                if (onCmValue != null) {
                    isCmIntent = onCmValue.equals("com.zalvidor.mvpn.confmgr");
                }
            }
        }

        // Binds when isCryptr is false, or when it is true and at least one flag is set. For
        // example, isCryptr true with no extras means no bind, and every later call times out. The
        // second isCryptr call reads the metadata again and can also end the process.
        if (!isCryptr() || (isCryptr() && (isSettingsIntent || isAmeIntent || isCmIntent))) {
            Intent intObj = new Intent(getBaseContext(), CIPVpnService.class);
            // BIND_AUTO_CREATE creates CIPVpnService if it is not running. A false result means no
            // connection callback will come, so mBound stays false.
            boolean result = bindService(intObj, mConnection, Context.BIND_AUTO_CREATE);
            if (!result) {
                Log.e(TAG, "Service is not bound!");
            }
        }
        // Each start command runs this method again, so a later start calls bindService again with
        // the same mConnection.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Unbinds only when bound; a bind that never completed is not waited for.
        if (mBound) {
            if (mConnection != null) {
                unbindService(mConnection);
            }
        }
    }

    /*
     * checks for bind; if not bound waits up to WAIT_TIMEOUT msec (10 seconds)
     * thereby turning the asynchronous bind into a synchronous one for
     * client's blocking calls like getStatus(), getRemoteGateway()
     */
    private boolean isBound() {
        // Blocks the calling binder thread with a single wait of up to WAIT_TIMEOUT, ending on
        // notifyAll from onServiceConnected, on timeout or on a spurious wake-up. In every case it
        // returns whatever mBound then holds. mBound is checked under the lock that the
        // notification takes, so a connection between the check and the wait is not missed. An
        // interrupt is only logged, and the thread's interrupt flag stays cleared.
        synchronized(lockObject) {
            if( !mBound ) {
                try {
                    lockObject.wait( WAIT_TIMEOUT );
                }
                catch( InterruptedException ie ) {
                    Log.w( TAG, "Waiting for mBound interrupted" );
                }
            }
        }
        Log.i(TAG, "Check for bound: " + mBound);
        return mBound;
    }

    /**
     * Returns false when the manifest metadata flag enableMsiCheck is absent or false. Otherwise
     * VpnResolver decides the result. When VpnResolver reports the MSI VPN as not selected, the
     * service stops itself and kills its own process instead of returning normally. Any exception
     * gives false.
     */
    private boolean isCryptr() {
        boolean isMsiEnabled = false;
        try {
            final ApplicationInfo ai = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getBoolean returns false for a missing key. A manifest with no meta-data
            // leaves metaData null, and the resulting exception is caught below, giving false.
            isMsiEnabled = ai.metaData.getBoolean("enableMsiCheck");

            if (isMsiEnabled) {
                Log.d(TAG, "Check for MSI");
                VpnResolver selectedVpn = new VpnResolver(this);
                if (!selectedVpn.isMSIVpnSelected()) {
                    Log.e(TAG, "MSI VPN is not selected. Stopping!");
                    this.stopSelf();
                    // Kills this service's own process by its pid.
                    Process.killProcess(Process.myPid());
                }
                return selectedVpn.isCryptr();
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Exception during mode detection: " + e.getStackTrace());
            return false;
        }
    }

    /**
     * Returns true with no change when user or pass is null. Only accounts[0] of the type is
     * examined. If there is none, one is added. Same name with a different password updates the
     * password. A different name removes the old account and adds a new one. For example, stored
     * user A and password x, then new user B and password y: A is removed and B is added with y.
     * Any exception gives false.
     */
    private boolean updateAccount(String user, String pass) {
        boolean result = true;
        if (user != null && pass != null) {
            AccountManager accMngr = AccountManager.get(getApplicationContext());
            Account[] accounts = accMngr.getAccountsByType("com.zalvidor.mvpn");
            if (accounts.length == 0) {
                try {
                    Account account = new Account(user, "com.zalvidor.mvpn");
                    accMngr.addAccountExplicitly(account, pass, null);
                } catch (Exception e) {
                    result = false;
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            } else {
                String username = accounts[0].name;
                // Read before the name comparison, although it is used only when the names match.
                String password = accMngr.getPassword(accounts[0]);
                try {
                    if (user.equals(username)) {
                        if (!pass.equals(password)) {
                            accMngr.setPassword(accounts[0], pass);
                        }
                    } else {
                        // The null callback and handler mean the removal is not awaited before the
                        // new account is added.
                        accMngr.removeAccount(accounts[0], null, null);
                        Account account = new Account(user, "com.zalvidor.mvpn");
                        accMngr.addAccountExplicitly(account, pass, null);
                    }
                } catch (Exception e) {
                    result = false;
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        return result;
    }
}
