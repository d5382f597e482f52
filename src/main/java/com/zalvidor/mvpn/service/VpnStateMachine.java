/*
 * Runs an Android VpnService that drives a native VPN tunnel through the VpnApi singleton, as an
 * abstract base whose subclass supplies UI, network and account hooks. initialize hands startup to
 * a ServiceStarter thread, which brings up the native helpers, waits for their local sockets,
 * opens the API and registers the four callback handlers. Only after that does it start run() as
 * the task-queue thread and set mStarted. Public setters and connect or disconnect calls enqueue
 * AbstractTask objects on mTasks; the queue thread executes them one at a time in arrival order
 * and reports each result through notifyRequestStatus. API callbacks update mState under mLock and
 * call notifyAll, which wakes startTunnel, stopTunnel and recoverToUninitialized where they wait
 * on that monitor, while a 30-second MOBIKE handler message decides whether a connectivity change
 * becomes a local-gateway update or a full reconnect.
 */
package com.zalvidor.mvpn.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;
import android.util.Patterns;

import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.api.Cert;
import com.zalvidor.mvpn.api.Credentials;
import com.zalvidor.mvpn.api.EventInfo.VpnState;
import com.zalvidor.mvpn.api.EventInfo.VpnStatus;
import com.zalvidor.mvpn.api.StatisticInfo;
import com.zalvidor.mvpn.api.VpnRequestStatus;
import com.zalvidor.mvpn.api.VpnRequestStatus.Status;
import com.zalvidor.mvpn.common.Crypt;
import com.zalvidor.mvpn.common.WeakObjectNotFoundException;
import com.zalvidor.mvpn.service.VpnApi.Pkcs11CertificatesEvent;
import com.zalvidor.mvpn.service.VpnApi.TunnelStatisticsEvent;
import com.zalvidor.mvpn.service.VpnApi.TunnelStatusEvent;
import com.zalvidor.mvpn.service.VpnApi.TunnelStatusUpdateEvent;
import com.zalvidor.mvpn.service.VpnApi.VpnApiUnrecoverableErrorException;
import com.zalvidor.mvpn.settings.MainApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VpnStateMachine extends VpnService implements Runnable
{
    private static final String TAG = "MVPN_SERVICE";
    /**
     * Seconds waitForSocket waits: waitForSocketForTimeout makes 2 * 8 = 16 attempts with a 500 ms
     * sleep after each failed one, so about 8 s pass before it gives up.
     */
    public static final int SOCKET_WAIT_TIMEOUT = 8;
    /**
     * Milliseconds slept by ensureReconnectDelayed, and by startTunnel before it tries again.
     */
    private static final int RECONNECT_DELAY = 500;
    /**
     * Milliseconds, here 2 * 50 = 100: ensureReconnectDelayed sleeps only when the previous state
     * change happened less than this long ago.
     */
    private static final int MINIMUM_RECONNECT_TIME = (2 * 50);
    /**
     * Milliseconds a certificate list stays fresh: getCertificates serves mCertCache when it is
     * younger than this and otherwise asks the API again.
     */
    private static final long CERT_CACHE_LIFETIME = 700;
    /**
     * Upper bound on the rounds the preload starter makes to bring up both native helpers; each
     * failed round disables the service and sleeps 1 s.
     */
    protected static final int START_RETRY_COUNT = 3;

    /**
     * Seconds the session-persistence timer runs; schedulePersistenceTimer multiplies by 1000 for
     * the handler delay, giving 30000 ms.
     */
    protected static final long MOBIKE_DELAY = 30;
    /**
     * The single message code on mobikeEventsHandler; whether such a message is pending is what
     * handleMobility reads as the timer running.
     */
    protected static final int MOBIKE_MESSAGE_ID = 1;
    /**
     * Built in the constructor with the Handler constructor that takes no looper, so its messages
     * are dispatched on the looper of the thread that constructed this service.
     */
    private Handler mobikeEventsHandler;

    /**
     * Shared singleton for every native call; the starter opens it, recoverToUninitialized closes
     * and reopens it, and cleanup closes it.
     */
    private final VpnApi mAPI = VpnApi.getInstance();
    /**
     * True once openAPI has registered all callbacks and started the queue thread; read and
     * written under mStarterLock, and getStatus, getStatistics and getCertificates throw
     * RemoteException while it is false.
     */
    private boolean         mStarted = false;
    private Cert[]          mCertificates;    
    private String          mUserId;
    /**
     * Dotted IP of the server; loadPrefs sets it to an empty string by default, and startTunnel
     * and the gateway tasks dereference it, so loadPrefs must run before the first connect or
     * gateway change.
     */
    private String          mRemoteGateway;
    private String          mUsername;
    /**
     * Password for login mode (mAuthMethod 4); after a successful password change it holds the
     * Crypt.encryptMD4 result of the new password. getCredentials never hands it out.
     */
    private String          mPassword;
    /**
     * Replacement password sent by setCredentials on the next start; cleared in updateMachineState
     * once the tunnel comes up with status OK while a password change was required.
     */
    private String          mNewPassword;
    /**
     * Last root certificate bytes delivered by the status update callback; TunnelStatusHandler
     * forwards this stored value to observers because its own callback carries none.
     */
    private byte[]          mRootCert;

    /**
     * 2 selects certificate authentication and 4 login, as convertAuthMethodToAuthSchema maps
     * them; the credential path check, alias handling and the choice of mUserId all branch on
     * these two values.
     */
    private int             mAuthMethod = 2;
    private boolean         mAutoconnect;
    /**
     * Wall-clock time of the last processed API state change, compared by ensureReconnectDelayed
     * to pace automatic reconnects.
     */
    private long            mStatusChangedTime;
    /**
     * Certificate location of the form "/0:" plus a KeyChain alias, or "/0" with no alias;
     * setCachedCertificate splits it on ':' to recover the alias.
     */
    private String          mCredentialPath;
    /**
     * Latest list from the certificates callback with its arrival time; the callback replaces the
     * whole object and never edits it.
     */
    private CertCache       mCertCache;
    /**
     * Monitor for mState, mIgnoreApiCallbacks and mStopUngracefulRequested, and the wait/notify
     * channel between API callbacks and the tunnel start and stop paths.
     */
    private Object          mLock  = new Object();
    private Object          mStatisticsLock  = new Object();
    /**
     * Serialises getStatistics callers so only one request owns statisticInfo and
     * mStatisticsAnswered at a time.
     */
    private Object          mStatisticsRequestLock = new Object();
    /**
     * Set by the statistics callback after it has filled statisticInfo; getStatistics loops on it
     * so a spurious wakeup does not return early.
     */
    private boolean         mStatisticsAnswered;
    /**
     * Guards mStarted and mStartInitialized across the starter thread, the queue thread and
     * callers of the public getters.
     */
    private Object          mStarterLock  = new Object();
    private Thread mStarterThread;
    /**
     * While true, updateMachineState drops API state changes; recoverToUninitialized sets it so
     * teardown callbacks cannot overwrite the state it assigns.
     */
    private boolean         mIgnoreApiCallbacks = false;


    /**
     * FIFO of pending requests, consumed only by run(); tasks are appended with put and taken from
     * the head.
     */
    private LinkedBlockingDeque<AbstractTask> mTasks;

    /**
     * Service-side tunnel state derived from API notifications; startTunnel proceeds only from
     * CLOSED, and UNKNOWN marks a failed API reinitialisation.
     */
    public static enum State
    {
        ESTABLISHED,
        IN_PROGRESS,
        CLOSED,
        CLOSING,
        INTERRUPTED,
        UNKNOWN
    };

    /**
     * Every read and write of this field in the class holds mLock, so API callbacks and the queue
     * thread see one consistent value.
     */
    private State mState = State.CLOSED;
    /**
     * Set by setAutoconnect(true), setRemoteGateway or setCredentials while the state is CLOSING;
     * stopTunnel then sends one ungraceful stop and clears it.
     */
    private boolean mStopUngracefulRequested = false;
    /**
     * Source of task ids, incremented under the class lock in AbstractTask. Starting at
     * 0x7FFFFFFD, ids run 2147483645, 2147483646, 2147483647, and the next increment wraps by int
     * overflow to -2147483648.
     */
    private static int sInstanceCounter = 0x7FFFFFFD;
    /**
     * Set by the first starter that passes checkFirstTime, so a second starter on the same
     * instance returns early.
     */
    private boolean mStartInitialized = false;
    /**
     * Static and shared by all instances: on a boot start outside cryptr mode the preload starter
     * awaits mUserPresentCondition unless mUserAlreadyPresent is already true.
     */
    protected static Lock mUserPresentLock = new ReentrantLock();
    protected static Condition mUserPresentCondition = mUserPresentLock.newCondition();
    protected static AtomicBoolean mUserAlreadyPresent = new AtomicBoolean();

    /**
     * Caller-supplied object that the statistics callback fills; getStatistics sets it under
     * mStatisticsLock just before each request.
     */
    private StatisticInfo statisticInfo;

    /**
     * Created lazily by changeAccountPassword from the application context unless
     * setAccountmanager supplied one.
     */
    private AccountManager mAccountManager;

    /**
     * Reads the whole stream as one string: the \A delimiter matches only at the start of input,
     * so the single token is everything; an empty stream yields "".
     */
    static String convertStreamToString (InputStream istream)
    {
        Scanner sc = new Scanner(istream).useDelimiter("\\A");
        return sc.hasNext() ? sc.next() : "";
    }

    /**
     * Only method 4 maps to the login schema; any other value, including the default 2, is
     * reported as certificate authentication.
     */
    private static int convertAuthMethodToAuthSchema(int authmethod){
        return authmethod==4? Credentials.AUTH_SCHEMA_LOGIN : Credentials.AUTH_SCHEMA_CERTIFICATE;
    }

    /**
     * Inverse mapping: the login schema gives 4 and every other schema gives 2, so an unknown
     * schema falls back to certificate mode.
     */
    private static int convertAuthSchemaToAuthMethod(int authSchemaId){
        return authSchemaId==Credentials.AUTH_SCHEMA_LOGIN? 4:2;
    }

    static Boolean waitForSocket(String socket)
    {
        return waitForSocketForTimeout(socket, SOCKET_WAIT_TIMEOUT);
    }

    /**
     * Polls until a local server accepts a connection on the named socket, which
     * LocalSocketAddress(String) places in the abstract namespace. With timeout 8 it tries 16
     * times, sleeping 500 ms after each refusal; an interrupt during a sleep ends polling with
     * false.
     */
    static Boolean waitForSocketForTimeout(String socket, int timeout)
    {
        LocalSocket ls = new LocalSocket();
        Boolean res = false;

        for (int i = 0; i < 2 * timeout; i++) {
            try {
                Log.v (TAG, "Trying to connect ... ");
                ls.connect(new LocalSocketAddress(socket));
                Log.v (TAG, "Connected OK");
                // The connection only proves the server is listening, so it is closed at once.
                ls.close();
                res = true;
                break;
            }
            catch (IOException e) {
                // The socket is not up yet. Wait a bit and try again
                try {
                    Thread.sleep (500);
                }
                catch (InterruptedException ie) {
                    res = false;
                    break;
                }
            }
        }
        // Closes the socket on the failure paths, where the loop never reached its own close.
        if (!res) {
            try {
                ls.close();
            }
            catch (IOException e) {
                Log.v (TAG, "Close failed");
            }
        }
        return res;
    }


    /**
     * Starts an executable in the given working directory with stdout and stderr merged, so one
     * reader sees all output. LD_LIBRARY_PATH is the relative "../lib", which the dynamic linker
     * resolves against that working directory. Any start failure is logged and null returned.
     */
    static Process startProcess (String cache, String... args)
    {
        Process p = null;

        File cache_dir = new File(cache);

        if (args.length >= 0) {
            try {
                ProcessBuilder pb = new ProcessBuilder();
                pb.command(args);
                pb.directory(cache_dir);
                pb.redirectErrorStream(true);
                Map<String, String> env = pb.environment();

                env.put("LD_LIBRARY_PATH", "../lib");
                p = pb.start();
                Log.v (TAG, String.format("\"%s\" has started", args[0]));
            }
            catch (Exception e) {
                Log.v (TAG, "Couldn't start a process: " + e.toString());
                p = null;
            }
        }

        return p;
    }


    /**
     * checkForMSI runs first on the calling thread; the starter chosen by isPostLoad then runs on
     * its own thread, so this returns at once. The starter sets mStarted and starts the task queue
     * when startup succeeds.
     */
    public void initialize( boolean boot)
    {
        checkForMSI();

        ServiceStarter starter = null;
        if (isPostLoad()) {
            starter = new ServiceStarterPostload(this);
        }
        else {
            starter = new ServiceStarterPreload(this, boot);
        }

        mStarterThread = new Thread (starter);
        mStarterThread.start();
    }

    /**
     * Closes the API, disables the native service through the subclass hook and clears mStarted,
     * after which the status getters throw RemoteException.
     */
    public void cleanup()
    {
        if (mAPI != null) {
            mAPI.closeAPI();

            enableService(false);

            synchronized (mStarterLock)
            {
                mStarted = false;
            }
        }

    }

    /**
     * Process reader for the interceptor helper, prefixing each logged output line with "INT:".
     */
    private static class InterceptorThread extends ProcessThread
    {
        public InterceptorThread(Process p)
        {
            super(p);
            setTag("INT:");
            setName("Interceptor");
        }
    }

    
    /**
     * Drains a child process's merged output into the log on its own thread; when the output ends
     * or reading fails, it throws an unchecked exception out of run().
     */
    private static abstract class ProcessThread implements Runnable
    {
        private Process mProc;
        private Thread  mThread;
        private String  mName;
        private String  mTag;

        public ProcessThread(Process p)
        {
            mProc = p;
        }

        /**
         * Throws on purpose: the NullPointerException escapes run() uncaught on the reader thread,
         * which is how this class reacts to a helper process dying.
         */
        private void restartThisService(String comment)
        {
            Log.e(TAG, "WARNING: Restarting mvpn service in ungraceful way by throwing null ptr exception");
            throw new NullPointerException(comment);
        }

        public void run()
        {
            Process p = mProc;
            InputStream is = p.getInputStream();
            BufferedReader pout = new BufferedReader(new InputStreamReader(is), 1);
            try {

                String line = pout.readLine();

                // readLine returns null once the child closes its output, normally when it exits,
                // so the loop lasts as long as the process.
                while (line != null)
                {
                    Log.v(TAG, mTag + line);
                    line = pout.readLine();
                }

                // The exit code is only logged; every exit code leads to the same restart path.
                int retcode  = p.exitValue();

                Log.e(TAG, String.format("%s has died(%d)!", mName, retcode));
                restartThisService(mName + " has died");
            }
            catch (IOException ex) {
                restartThisService(mName + " generated IO exception");
            }
            finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                }
                catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getStackTrace());
                }
            }

        }

        /**
         * Each call starts a new thread over this same reader; the starter calls it once per
         * process.
         */
        public void start()
        {
            mThread = new Thread(this);
            mThread.start();
        }

        protected void setTag(String tag)
        {
            mTag = tag;
        }

        protected void setName(String name)
        {
            mName = name;
        }

    }

    /**
     * Shared startup steps for both starters; the machine is held weakly, so each step first
     * checks the reference and does nothing if the service has been collected.
     */
    private abstract static class ServiceStarter implements Runnable
    {
        private StartSecgocip    mSecgocip;
        private WeakReference<VpnStateMachine> mVpnStatemachineRef;

        public ServiceStarter(VpnStateMachine machine)
        {
            mVpnStatemachineRef = new WeakReference<VpnStateMachine>(machine);
            mSecgocip = new StartSecgocip(machine);
        }

        /**
         * Lets one starter per instance proceed: the first call that finds both mStarted and
         * mStartInitialized false sets mStartInitialized under mStarterLock and returns true, and
         * later calls return false while that flag stays set.
         */
        protected boolean checkFirstTime()
        {
            boolean ret = false;

            VpnStateMachine machine = mVpnStatemachineRef.get();
            if (machine != null) {
                synchronized (machine.mStarterLock)
                {
                    Log.d (TAG, "mStarterLock locked");
                    if (machine.mStarted == false &&
                            machine.mStartInitialized == false) {
                        machine.mStartInitialized = true;
                        ret = true;
                    }
                }
            }

            return ret;
        }

        protected boolean checkAPI()
        {
            Boolean ret = true;

            VpnStateMachine machine = mVpnStatemachineRef.get();

            if (machine == null || machine.mAPI == null) {
                ret = false;
            }

            return ret;
        }

        /**
         * Loads the native libraries, runs the policy manager's blocking native entry point on a
         * separate thread that only logs its exit code, and then reports whether its "cipcontrol"
         * socket appeared within SOCKET_WAIT_TIMEOUT.
         */
        protected boolean startSecgoCip()
        {
            mSecgocip.loadLibraries();

            new Thread(new Runnable() {
                public void run() {
                    int ret = mSecgocip.start_secgocip();
                    Log.v(TAG, String.format("The secgocip has died(%d)", ret));
                }
            }).start();

            /* Wait for policy manager to start */
            return waitForSocket ("cipcontrol");
        }

        /**
         * Brings up the interceptor; the preload variant enables it through the subclass hook,
         * while the postload variant extracts and runs an executable.
         */
        abstract protected boolean startSshEngineUsermode();

        /**
         * Starts CIPVpnService, loads and opens the API, and registers the callbacks. Only when
         * all four registrations succeed does it start run() on a new thread and set mStarted;
         * otherwise mStarted stays false and completeStart stops the service.
         */
        protected void openAPI()
        {
            VpnStateMachine machine = mVpnStatemachineRef.get();
            if (machine != null) {
                //Start VPN access daemon
                Intent serviceIntent = new Intent(machine.getApplicationContext(), CIPVpnService.class);
                machine.getApplicationContext().startService(serviceIntent);
                Log.i(TAG, "CIPVpnService started");

                machine.mAPI.loadLibraries();
                if (machine.mAPI.openAPI())
                {
                    boolean registered = false;
                    try {
                        registered = machine.registerNotifications();
                        // The machine is looked up again after registration, so a service
                        // collected in the meantime is not started.
                        machine = mVpnStatemachineRef.get();
                        if (registered && machine != null) {
                            (new Thread(machine)).start();

                            synchronized (machine.mStarterLock) {
                                machine.mStarted = true;
                            }
                        }
                    } catch (VpnApiUnrecoverableErrorException ex) {
                        Log.e(TAG, "Unrecoverable error detected: " + ex.getStackTrace());
                    }
                }
            }
        }

        /**
         * Finishes startup: a failed start stops the service, autoconnect queues a reconnect, and
         * a final status request lets observers learn the current tunnel state through the
         * callbacks.
         */
        protected void completeStart()
        {
            Log.d (TAG, "completeStart");

            VpnStateMachine machine = mVpnStatemachineRef.get();
            if (machine != null) {
                boolean started;
                synchronized(machine.mStarterLock) {
                    started = machine.mStarted;
                    if (!started) {
                        Log.e(TAG, "ERROR: Failed to initalize");
                        machine.stopSelf();
                    }
                }


                // reconnectNow queues a ReconnectTask, which disconnects if needed and then starts
                // the tunnel because autoconnect is set.
                if (machine.getAutoconnect()) {
                    machine.sendAppNotification(R.string.status_vpn_initializing, VpnState.UNKNOWN);
                    machine.reconnectNow();
                }

                // getStatus throws RemoteException when mStarted is false; that case is only
                // logged.
                try {
                    machine.getStatus();
                }
                catch (RemoteException ex) {
                    Log.i (TAG, "Failed to get Status on service start");
                }
            }
        }

        protected WeakReference<VpnStateMachine> getVpnStatemachineRef()
        {
            return mVpnStatemachineRef;
        }

    }

    // Published APIs.
    public void run()
    {
        // Task-queue loop run by the thread openAPI starts: take blocks until a task arrives, and
        // each task's status is reported with its id. An interrupt or a
        // VpnApiUnrecoverableErrorException from a task ends the loop and the thread.
        Log.d (TAG, "Task queue is started");

        while (true)
        {
            VpnRequestStatus.Status ret = Status.VPN_UNKNOWN;
            AbstractTask task = null;

            try
            {
                task = mTasks.take();

                Log.d (TAG, String.format("STARTING task %s. Queue len=%d",
                                          task.getClass().getName(), mTasks.size()));

                // Tasks superseded by addSingleTask are still dequeued here but not executed, so
                // their status stays VPN_UNKNOWN.
                if (!task.isRemoved())
                {
                    ret = task.execute();
                }

                Log.d (TAG, String.format("EXITING task %s. Queue len=%d; status=%s",
                                          task.getClass().getName(), mTasks.size(), ret.toString()));
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "Task queue is interrupted", e);
                break;
            } catch (VpnApiUnrecoverableErrorException e) {
                Log.e(TAG, "Unrecoverable error detected", e);
                break;
            }

            // Reached only when no exception was thrown, so every task taken and finished is
            // reported, removed ones included.
            VpnRequestStatus notification = new VpnRequestStatus(ret, task.getId());
            notifyRequestStatus(notification);
        }

        Log.d (TAG, "Task queue is finished");

    }

    /**
     * Starts the 30 s persistence window unless one is already pending, so repeated calls do not
     * push the deadline back.
     */
    public void schedulePersistenceTimer()
    {
        if (!mobikeEventsHandler.hasMessages(MOBIKE_MESSAGE_ID)) {
            Log.i(TAG, "Waiting for connectivity for 30 seconds");
            mobikeEventsHandler.sendEmptyMessageDelayed(MOBIKE_MESSAGE_ID, MOBIKE_DELAY * 1000);
        }
    }

    /**
     * Removing the message both stops the timeout and makes handleMobility treat the next
     * connectivity change as an initial connection.
     */
    public void cancelSessionPersistenceTimer()
    {
        Log.i(TAG, "MOBIKE persistence timer cancelled");
        mobikeEventsHandler.removeMessages(MOBIKE_MESSAGE_ID);
    }

    /**
     * Decides by the pending timer: with no timer a full reconnect is queued; with the timer
     * running, the current IP goes to updateLocalGateway, which queues a MOBIKE update when
     * ESTABLISHED and an ungraceful reconnect otherwise. A missing or empty IP is ignored, so the
     * timer keeps running until a usable address or the timeout.
     */
    public void handleMobility(Context ctx)
    {
        if (!mobikeEventsHandler.hasMessages(MOBIKE_MESSAGE_ID)) {
            Log.i(TAG, "Trying Initial connection");
            reconnectNow();
        } else {
            Log.i(TAG, "Trying MOBIKE");

            String ip = ConnectivityChangeReceiver.getIpAddress(ctx);
            if (ip != null && ip.length() != 0) {
                Log.d(TAG, "Request update local gateway");
                updateLocalGateway(ip, ConnectivityChangeReceiver.getConnectionType(ctx));
                Log.i(TAG, "MOBIKE request completed");
            } else {
                Log.i(TAG, "Ignoring message - ip address is not assigned yet");
            }
        }
    }

    /**
     * Holds the service weakly so the handler does not keep it alive; it consumes only
     * MOBIKE_MESSAGE_ID and returns false for any other message.
     */
    private static class MobikeEventsHandlerCalback implements Handler.Callback
    {
        private WeakReference<VpnStateMachine> mVpnStatemachineRef;

        MobikeEventsHandlerCalback(VpnStateMachine parent) {
            mVpnStatemachineRef = new WeakReference<VpnStateMachine>(parent);
        }

        @Override
        public boolean handleMessage(Message msg) {

            boolean bStatus = true;
            if (msg.what == MOBIKE_MESSAGE_ID) {

                VpnStateMachine receiver = mVpnStatemachineRef.get();
                if (receiver != null) {
                    receiver.onSessionPersistenceTimerExpired();
                }

            } else {
                bStatus = false;
            }

            return bStatus;
        }
    }

    

    /**
     * Creates the MOBIKE handler and the empty task queue; the queue thread itself starts only
     * later, in openAPI.
     */
    public VpnStateMachine()
    {
        Handler.Callback mobikeEventsHandlerCalback = new MobikeEventsHandlerCalback(this);
        mobikeEventsHandler = new Handler(mobikeEventsHandlerCalback);
        this.mTasks = new LinkedBlockingDeque<AbstractTask>();
    }

    public boolean isStateMachineStarted()
    {
        synchronized (mStarterLock)
        {
            return mStarted;
        }
    }

    /**
     * Installs one handler per API event, each holding this machine weakly; every registration is
     * attempted even after an earlier failure, and success requires all four.
     */
    private boolean registerNotifications() throws VpnApiUnrecoverableErrorException
    {
        boolean sup = mAPI.setStatusUpdateEvent
                (
                        // Status update callback to update MVPN service state
                        // Also to notify all observers
                        new TunnelStatusUpdateHandler(this)
                );
        boolean status = mAPI.setStatusEvent
                (
                        // Status callback to notify all observers
                        new TunnelStatusHandler(this)
                );
        boolean stats = mAPI.setStatisticsEvent
                (
                        // Statistic callback to update statistics
                        new TunnelStatisticsHandler(this)
                );
        boolean certs = mAPI.setCertificatesEvent
                (
                        // Certificates callback to notify observers
                        new Pkcs11CertificatesHandler(this)
                );
        Log.d(TAG, "registerNotifications: "+sup+" "+status+ " "+stats+ " "+certs);
        return  sup && status && stats && certs;

    }

    /**
     * Clears the four API callbacks before recoverToUninitialized closes the API; all four clear
     * calls are made, and the result is true only if each succeeded.
     */
    private boolean unRegisterNotifications() throws VpnApiUnrecoverableErrorException
    {
        boolean status = mAPI.clearStatusEvent();
        boolean sup = mAPI.clearStatusUpdateEvent();
        boolean stats = mAPI.clearStatisticsEvent();
        boolean certs = mAPI.clearCertificatesEvent();
        Log.d(TAG, "registerNotifications: "+sup+" "+status+ " "+stats+ " "+certs);

        return  sup && status && stats && certs;

    }

    /**
     * Caches the delivered certificate list with its arrival time for getCertificates, then
     * forwards it to the subclass.
     */
    private static class Pkcs11CertificatesHandler implements Pkcs11CertificatesEvent
    {
        WeakReference<VpnStateMachine> mStateMachineRef;

        public Pkcs11CertificatesHandler(VpnStateMachine stateMachine)
        {
            mStateMachineRef = new WeakReference<VpnStateMachine>(stateMachine);
        }

        @Override
        public void callback(Cert[] certs )
        {
            Log.i (TAG, "Got the list of certificates");
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(mStateMachineRef);
            }catch (WeakObjectNotFoundException exc){
                return;
            }

            CertCache certscache = new CertCache();
            certscache.timestamp = (new Date()).getTime();
            certscache.certs     = certs;
            stateMachine.mCertCache = certscache;

            stateMachine.notifyCertificates(certs);
        }
    }

    /**
     * Forwards plain status answers, such as the one getStatus triggers, to observers without
     * touching mState, attaching the root certificate the last update callback stored.
     */
    private static class TunnelStatusHandler implements TunnelStatusEvent
    {
        WeakReference<VpnStateMachine> mStateMachineRef;

        public TunnelStatusHandler(VpnStateMachine stateMachine)
        {
            mStateMachineRef = new WeakReference<VpnStateMachine>(stateMachine);
        }

        @Override
        public void callback(int id, int state, int status, String type, String details)
        {
            Log.d(TAG, "TunnelStatusHandler: API callback");
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(mStateMachineRef);
            }catch (WeakObjectNotFoundException exc){
                return;
            }

            stateMachine.notifyObservers(id, state, status, type, details, stateMachine.mRootCert);
        }
    }

    /**
     * Handles state changes from the API: mState is updated first so waiters on mLock wake, then
     * the application state, then the root certificate and user id are recorded before observers
     * are notified.
     */
    private static class TunnelStatusUpdateHandler implements TunnelStatusUpdateEvent
    {
        WeakReference<VpnStateMachine> mStateMachineRef;

        public TunnelStatusUpdateHandler(VpnStateMachine stateMachine)
        {
            mStateMachineRef = new WeakReference<VpnStateMachine>(stateMachine);
        }

        @Override
        public void callback(int id, int state, int status, String type, String details, String certDN, byte[] rootCert)
        {
            Log.d(TAG, "TunnelStatusUpdateHandler: API callback update");
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(mStateMachineRef);
            }catch (WeakObjectNotFoundException exc){
                return;
            }

            // state and status are enum ordinals; a value outside VpnState or VpnStatus throws
            // ArrayIndexOutOfBoundsException on this callback thread.
            stateMachine.updateMachineState(VpnState.values()[state], VpnStatus.values()[status]);
            stateMachine.updateApplicationState(VpnState.values()[state], VpnStatus.values()[status]);

            stateMachine.mRootCert = rootCert;
            // On ESTABLISHED the user id becomes the certificate DN in method 2 or the login name
            // in method 4; any other method leaves it unchanged.
            if (VpnState.values()[state] == VpnState.ESTABLISHED){
                if(stateMachine.mAuthMethod == 2){
                    stateMachine.mUserId = certDN;
                }else if(stateMachine.mAuthMethod == 4){
                    stateMachine.mUserId = stateMachine.mUsername;
                }
            }

            stateMachine.notifyObservers(id, state, status, type, details, stateMachine.mRootCert);
        }
    }

    /**
     * Copies one statistics answer into the object getStatistics installed and wakes that caller;
     * it dereferences statisticInfo, so it relies on a getStatistics call having set that field
     * first.
     */
    private static class TunnelStatisticsHandler implements TunnelStatisticsEvent
    {
        WeakReference<VpnStateMachine> mStateMachineRef;


        /**
         * Constructor to pass reference to state machine
         */


        public TunnelStatisticsHandler (VpnStateMachine stateMachine)
        {
            mStateMachineRef = new WeakReference<VpnStateMachine>(stateMachine);
        }

        /**
         * Callback function to be called by the Service API.
         * Updates statistics each time the API is called
         */
        public void callback(int packetsEncrypted, int packetsDecrypted, String IKEProposal, String ESPProposal, int numAuthAttemptsFailed, String authKey)
        {
            Log.d (TAG, "TunnelStatisticsHandler: API callback");
            VpnStateMachine stateMachine;

            try {
                stateMachine = getStateMachine(mStateMachineRef);
            }catch (WeakObjectNotFoundException exc){
                return;
            }

            // The waiting getStatistics released mStatisticsLock inside wait(), so this block can
            // run, and the fields and flag written here are visible to it when it wakes.
            synchronized(stateMachine.mStatisticsLock)
            {
                stateMachine.statisticInfo.setPacketsEncrypted(packetsEncrypted);
                stateMachine.statisticInfo.setPacketsDecrypted(packetsDecrypted);
                stateMachine.statisticInfo.setESPProposal(ESPProposal);
                stateMachine.statisticInfo.setNumAuthAttemptsFailed(numAuthAttemptsFailed);
                stateMachine.statisticInfo.setAuthKey(authKey);

                stateMachine.mStatisticsAnswered = true;
                stateMachine.mStatisticsLock.notifyAll();
            }

        }
    };

    /**
     * Runs on the handler's thread when 30 s pass without a MOBIKE resolution: the timer is
     * cleared and an ungraceful reconnect queued.
     */
    protected void onSessionPersistenceTimerExpired()
    {
        Log.i(TAG, "Timeout 30. Disconnecting.");
        cancelSessionPersistenceTimer();
        reconnectUngracefulNow();
    }

    /**
     * Maps an API notification onto mState under mLock, wakes every waiter on mLock, and may queue
     * a reconnect or switch autoconnect off. While mIgnoreApiCallbacks is set the call returns at
     * once, so the alias check at the end is skipped as well.
     */
    private void updateMachineState(VpnState machineState, VpnStatus status)
    {
        synchronized(mLock)
        {
            Log.d (TAG, String.format ("Got new API state: %s %s", machineState, status));

            if (mIgnoreApiCallbacks)
            {
                Log.d (TAG, "Ignoring API state change");
                return;
            }

            // Kept for the new-password rule below and the transition log.
            State lastState = mState;

            switch (machineState)
            {
                case ESTABLISHED:
                    mState = State.ESTABLISHED;
                    // A clean ESTABLISHED ends any MOBIKE wait. If a password change was pending
                    // and a new password was supplied, that password becomes the stored one in its
                    // Crypt.encryptMD4 form and is written to the first account of this app's
                    // account type.
                    if (status == VpnStatus.OK)
                    {
                        cancelSessionPersistenceTimer();
                        if(isNewPasswordRequired() && mNewPassword != null){
                            setNewPasswordRequired(false);
                            mPassword = Crypt.encryptMD4(mNewPassword);
                            mNewPassword = null;
                            changeAccountPassword(mPassword);
                        }
                    }
                    else if (status == VpnStatus.MOBIKE_FAILURE)
                    {
                        /* wait for connectivity or MOBIKE timeout */
                        Log.d(TAG, "Mobike failure. Waiting for connectivity change or timeout.");
                    }
                    else {
                        Log.d (TAG, "Unknown status for ESTABLISHED state.");
                    }
                    break;

                case IN_PROGRESS:
                    mState = State.IN_PROGRESS;
                    break;
                    
                case CLOSED:
                    // CLOSED with any status but OK is recorded as INTERRUPTED, which stopTunnel
                    // answers with a second stop and the auto-reconnect rule below treats as a
                    // dropped tunnel.
                    if (status == VpnStatus.OK)
                    {
                        mState = State.CLOSED;
                    }
                    else
                    {
                        mState = State.INTERRUPTED;
                        if (status == VpnStatus.INTERRUPTED)
                        {
                            Log.d (TAG, "Disconnected from server - setting interrupted state");
                        }
                        else
                        {
                            Log.d (TAG, "Unexpected error - setting interrupted state");
                        }
                    }
                    break;

                case CLOSING:
                    // A CLOSING report after CLOSED is ignored, so a late teardown message cannot
                    // reopen the closing phase.
                    if (mState == State.CLOSED)
                    {
                        Log.e (TAG, "Invalid state transition CLOSED->CLOSING. Ignoring..");
                    }
                    else
                    {
                        mState = State.CLOSING;
                    }
                    break;

                case UNKNOWN:
                    Log.e (TAG, "ERROR: Unexpected notification state");
                    break;

                default:
                    break;
            }

            // Auto-reconnect after a dropped tunnel happens only for TIMEOUT or INTERRUPTED
            // status, only with an empty queue, and only when online. For example, a change at
            // t=1000 ms followed by this one at t=1050 ms is 50 ms apart, under 100, so
            // ensureReconnectDelayed sleeps 500 ms before reconnectNow.
            if (mState == State.INTERRUPTED && 
                (status == VpnStatus.TIMEOUT || status == VpnStatus.INTERRUPTED) &&
                mTasks.isEmpty() && isOnline())
            {
                ensureReconnectDelayed(System.currentTimeMillis());
                reconnectNow();
            }

            // A password-expiry failure that did not follow a requested close flags a required
            // password change and queues autoconnect off, so the tunnel is not retried with the
            // old password.
            if (mState == State.INTERRUPTED && status == VpnStatus.EAP_NEW_PASSWORD_REQUIRED && lastState != State.CLOSING)
            {
                setNewPasswordRequired(true);
                setAutoconnect(false);
            }

            mLock.notifyAll();
            Log.d(TAG, "State is changed from " + lastState + " to " + mState );
            // Recorded after the reconnect check, so ensureReconnectDelayed measured against the
            // previous change.
            mStatusChangedTime = System.currentTimeMillis();
        }

        // Runs outside mLock; an authentication failure in certificate mode re-checks on a
        // background thread that the cached alias still resolves in KeyChain.
        if (!isCryptr() && status == VpnStatus.AUTHENTICATION_FAIL)
        {
            validateAlias();
        }
    }

    /**
     * Writes the password to the first account of type "com.zalvidor.mvpn"; with no such account
     * nothing is stored.
     */
    private void changeAccountPassword(String password) {
        if(mAccountManager == null){
            mAccountManager = AccountManager.get(getApplicationContext());
        }
        Account []accounts = mAccountManager.getAccountsByType("com.zalvidor.mvpn");
        Log.d(TAG, "Account count: " + accounts.length);
        if(accounts.length>0) {
            mAccountManager.setPassword(accounts[0], password);
            Log.d(TAG, "New password is set");
        }
    }

    /**
     * Sleeps RECONNECT_DELAY on the calling thread when currentTime is within
     * MINIMUM_RECONNECT_TIME of mStatusChangedTime; an interrupt only ends the sleep early.
     */
    private void ensureReconnectDelayed(long currentTime)
    {
        // Throttle a reconnect that follows the previous state change too closely
        if (currentTime - mStatusChangedTime < MINIMUM_RECONNECT_TIME)
        {
            Log.w (TAG, "Wait for " + String.valueOf(RECONNECT_DELAY) + "ms to prevent UI hangs.");
            try {
                Thread.sleep (RECONNECT_DELAY);
            }
            catch (InterruptedException e) {
                Log.e (TAG, "Can't delay to prevent UI hangs: " + e.getStackTrace());
            }
        }
    }


    /**
     * Brings the API back to a fresh state after a failed start: it stops the tunnel ungracefully
     * and waits on mLock until CLOSED, then drops callbacks while it unregisters, closes, reopens
     * and re-registers. Success leaves mState CLOSED; any failure leaves UNKNOWN, which makes the
     * next startTunnel fail with VPN_E_CONFIG and come back here.
     */
    private void recoverToUninitialized() throws VpnApiUnrecoverableErrorException
    {
        Log.e (TAG, "recoverToUninitialized");

        synchronized (mLock)
        {
            Status ret = mAPI.stop(false);
            if (ret != Status.VPN_OK)
            {
                Log.e(TAG, "Stop tunnel request has failed");
            }
            else
            {
                // Each wakeup that still does not show CLOSED re-sends the ungraceful stop; a
                // rejected stop ends the loop without reaching CLOSED.
                do
                {
                    Log.d (TAG, "Started waiting for callback notification");

                    try
                    {
                        // An interrupt is only logged, and the loop checks the state again.
                        mLock.wait();
                    } catch (InterruptedException e1) {
                        Log.e(TAG, "Waiting for status is interrupted!");
                    }

                    Log.d (TAG, "Stopped waiting for callback notification");

                    if (mState != State.CLOSED)
                    {
                        Log.d (TAG, "Request stop ungracefull again");
                        ret =  mAPI.stop(false);
                        if (ret != Status.VPN_OK)
                        {
                            Log.e(TAG, "Stop tunnel request has failed");
                            break;
                        }
                    }
                } while (mState != State.CLOSED);
            }

            // Set before unregistering, so notifications from the old session that may still
            // arrive cannot change mState while it is reassigned below.
            mIgnoreApiCallbacks = true;
        }

        if (unRegisterNotifications())
        {
            // Short-circuit order matters: openAPI is tried only after a successful close, and
            // registration only after a successful open.
            if (mAPI.closeAPI() && mAPI.openAPI() && registerNotifications()) {
                synchronized (mLock) {
                    mState = State.CLOSED;
                }
            }
            else
            {
                Log.w(TAG, "Failed to reopen API and register callbacks after unsuccessful tunnel initialization");

                synchronized (mLock) {
                    mState = State.UNKNOWN;
                }
            }
        }
        else
        {
            Log.w(TAG, "Failed to unregister callbacks");

            synchronized (mLock) {
                mState = State.UNKNOWN;
            }
        }

        synchronized (mLock) {
            mIgnoreApiCallbacks = false;
        }
    }

    /**
     * Resolves the certificate alias into mCredentialPath. cached reads the stored "cachedAlias",
     * otherwise the subclass asks the user; cleaned removes the stored entry when no alias
     * results. Returns false only for a missing alias in certificate mode; in cryptr or login mode
     * it returns true without reading anything.
     */
    private boolean getAlias (boolean cached, boolean cleaned)
    {
        boolean valid = true;

        Log.d(TAG, "Get alias");

        if (isCryptr() || mAuthMethod==4){
            return valid;
        }

        SharedPreferences keyChainPref = getSharedPreferences(KeyChainServer.KC_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String alias = null;

        if(cached) {
            Log.d(TAG, "Reading new alias from cache");
            alias = keyChainPref.getString("cachedAlias", "");
        } else {
            Log.d(TAG, "Reading new alias from user");
            alias = requestCertificateAlias();
        }

        // With no alias, the validateAlias call below blanks the stored alias and resets
        // mCredentialPath to "/0" on its own thread.
        if (alias == null || alias.length() == 0)
        {
            Log.d (TAG, "No alias available.");
            valid = false;

            if (cleaned)
            {
                Log.i (TAG, "Removing alias from preferences");
                SharedPreferences.Editor kcPrefEditor = keyChainPref.edit();
                kcPrefEditor.remove("cachedAlias");
                kcPrefEditor.commit();
            }

            validateAlias();
        }
        else
        {
            SharedPreferences.Editor kcPrefEditor = keyChainPref.edit();

            Log.i (TAG, "Saving alias");

            // Stores the alias together with the subject DN of the first certificate in its chain;
            // a KeyChain failure keeps the alias and skips the DN.
            kcPrefEditor.putString("cachedAlias", alias);
            X509Certificate[] chain = null;
            try {
                chain = KeyChain.getCertificateChain(this, alias);
                if (chain != null && chain.length > 0) {
                    kcPrefEditor.putString("cachedSubjectDN", chain[0].getSubjectDN().getName());
                }
            } catch (KeyChainException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            kcPrefEditor.commit();

            if (alias.length() > 0) {
                // For alias "work" this gives "/0:work", the form setCachedCertificate splits back
                // on ':'.
                mCredentialPath = "/0:" + alias;
                Log.i (TAG, "Alias: " + alias);
            }

            validateAlias();
        }

        return valid;
    }

    /**
     * Runs on the queue thread and makes one connect attempt. It returns VPN_OK when offline, when
     * the API reports the attempt under way, or when the tunnel drops during start; VPN_E_USER
     * when the user must act; and other codes for configuration or API failures, which also
     * trigger recovery and a paced retry.
     */
    private Status startTunnel() throws VpnApiUnrecoverableErrorException, InterruptedException
    {
        Log.d (TAG, "Entering tunnel start, online is " + isOnline());

        Status ret = Status.VPN_UNKNOWN;
        MainApplication app = (MainApplication)getApplication();

        // No network counts as success, so no recovery or retry follows.
        if (!isOnline())
        {
            Log.w (TAG, "Connection cancelled - no network connection");
            ret = Status.VPN_OK;
        }
        else {

            State state;
            synchronized(mLock)
            {
                state = this.mState;
                Log.d (TAG, String.format ("startTunnel(): state %s", state.toString()));
            }

            if (state != State.CLOSED)
            {
                ret = Status.VPN_E_CONFIG;
                Log.e (TAG, "Connection failed - invalid state " + state.toString());
            }
            else
            {
                // Checking for remote gateway
                if (mRemoteGateway.isEmpty() || !Patterns.IP_ADDRESS.matcher(mRemoteGateway).matches()) {
                    // Patterns.IP_ADDRESS matches only dotted IPv4 text, so a host name also ends
                    // here.
                    ret = Status.VPN_E_CONFIG;
                    Log.e(TAG, "Connection failed - no or invalid remote gateway");
                }
                // Reading alias
                else if (!getAlias(true, true)) {
                    // Uses the cached alias and clears it if empty; in certificate mode a missing
                    // alias counts as a user cancellation.
                    ret = Status.VPN_E_USER;
                    Log.e (TAG, "Connection failed - user cancelled certificate selection");
                }
                // Checking for VpnService access rights
                else if (!prepareVpnService())
                {
                    ret = Status.VPN_E_USER;
                    Log.e (TAG, "Connection failed - user refused to give us access rights");
                }
                else
                {
                    // A do-while(false) block, so each failing step can break out with its own
                    // status to the shared recovery code below.
                    do
                    {
                        // Check for user account
                        if(mAuthMethod==4 && (mUsername==null || mPassword==null)){
                            // In login mode missing credentials prompt the subclass to create an
                            // account; if that is refused or still leaves either field null,
                            // autoconnect is turned off and the attempt ends with VPN_E_USER.
                            Log.d (TAG, "No username or password. Trying to create a new account");
                            boolean refused = !requestAccountCreation();
                            if (refused || mUsername == null || mPassword == null) {
                                Log.e(TAG, "Connection failed - no login params");
                                mAutoconnect = false;
                                ret = Status.VPN_E_USER;
                                break;
                            }
                        }

                        // Check if new password is required
                        if(mAuthMethod==4 && app.isNewPasswordRequired()){
                            // requestNewPassword runs before setCredentials, which sends
                            // mNewPassword alongside the current password.
                            requestNewPassword();
                        }

                        // Checking credential path
                        if (mCredentialPath.isEmpty() && mAuthMethod!=4)
                        {
                            // Only certificate mode needs a path; the default "/0" is not empty
                            // and passes this check.
                            ret = Status.VPN_E_CONFIG;
                            Log.e (TAG, "Connection failed - no credential path");
                            break;
                        }

                        // Initializing tunnel
                        ret = mAPI.init();
                        // The API calls run in a fixed order: init, remote gateway, credentials,
                        // local gateway, start. The first non-OK status is the attempt's result.
                        if (ret != Status.VPN_OK)
                        {
                            Log.e (TAG, "Connection failed - Tunnel failed to initialize");
                            break;
                        }

                        // Setting remote gateway
                        ret = mAPI.setRemoteGateway(mRemoteGateway);
                        if (ret != Status.VPN_OK)
                        {
                            Log.e (TAG, "Connection failed - Tunnel failed to set option remote gw");
                            break;
                        }

                        // Setting certificate credential path and password
                        ret = mAPI.setCredentials(mAuthMethod, mCredentialPath, mUsername, mPassword, mNewPassword);
                        if (ret != Status.VPN_OK)
                        {
                            Log.e (TAG, "Connection failed - Tunnel failed to set option credentials");
                            break;
                        }

                        // The local IP and connection type are read from the current network at
                        // this moment.
                        ret = mAPI.setLocalGateway(ConnectivityChangeReceiver.getIpAddress(this),
                                ConnectivityChangeReceiver.getConnectionType(this));

                        if (ret != Status.VPN_OK)
                        {
                            Log.e (TAG, String.format("Connection failed - Tunnel failed to set local gateway %s / %s",
                                    ConnectivityChangeReceiver.getIpAddress(this),
                                    ConnectivityChangeReceiver.getConnectionType(this)));
                            break;
                        }

                        // Starting the connection
                        ret = mAPI.start();
                        if (ret != Status.VPN_OK)
                        {
                            Log.e (TAG, "Connection failed - Tunnel failed to start");
                            break;
                        }

                        // Waiting for machine state to switch to IN_PROGRESS or INTERRUPTED in updateMachineState()
                        synchronized(mLock)
                        {
                            // An interrupt here propagates as InterruptedException out of the task
                            // and ends the queue thread; each wakeup re-checks the state, so other
                            // notifications on mLock are tolerated.
                            while (mState != State.IN_PROGRESS && mState != State.INTERRUPTED)
                            {
                                Log.d (TAG, "Started waiting for callback notification");
                                mLock.wait();
                                Log.d (TAG, "Stopped waiting for callback notification");
                            }
                        }

                        // Both IN_PROGRESS and INTERRUPTED count as success; a tunnel that drops
                        // during start is then handled by the auto-reconnect rule in
                        // updateMachineState.
                        ret = Status.VPN_OK;
                        break;
                    }
                    while (false);
                }
            }
        }

        // Any failure except VPN_E_USER reinitializes the API and, if no other task is queued after
        // RECONNECT_DELAY, queues another ConnectTask. While autoconnect stays on, a persistent
        // failure therefore repeats at that pace. VPN_E_USER is left to the calling task, which
        // turns autoconnect off.
        if (ret != Status.VPN_OK && ret != Status.VPN_E_USER )
        {
            // Tunnel was not correctly initialized, need to recover by reinitializaing the API
            recoverToUninitialized();

            // Paced, so a failure that persists doesn't spin
            Thread.sleep (RECONNECT_DELAY);
            // Queued only when no other request is waiting, so a newer user request takes
            // precedence over the automatic retry.
            if (mTasks.isEmpty())
            {
                connectNow();
            }
        }
        else if (ret != Status.VPN_OK)
        {
            Log.e (TAG, String.format ("startTunnel(): UNHANDLED FAILURE %s", ret.toString()));
        }

        Log.d (TAG, String.format ("Exiting tunnel start with status %s", ret.toString()));
        return ret;
    }

    /**
     * Requests a graceful or ungraceful stop and waits on mLock, at least once, until the tunnel
     * is CLOSED or INTERRUPTED; if mStopUngracefulRequested is set meanwhile, one ungraceful stop
     * is sent. An INTERRUPTED outcome gets a second stop and wait, and the result is VPN_UNKNOWN
     * if that still does not end in CLOSED.
     */
    private Status stopTunnel(boolean graceful) throws InterruptedException
    {
        Log.d (TAG, "Entering tunnel stop");
        Status ret;

        synchronized(mLock)
        {
            ret = mAPI.stop(graceful);
            if (ret == Status.VPN_OK)
            {
                do
                {
                    Log.d (TAG, "Started waiting for callback notification");
                    mLock.wait();
                    Log.d (TAG, "Stopped waiting for callback notification");

                    // For example, a graceful stop stuck in CLOSING is escalated when
                    // setAutoconnect(true) sets the flag and calls notifyAll: this wakeup sees
                    // CLOSING and sends stop(false).
                    if (mStopUngracefulRequested && mState != State.CLOSED && mState != State.INTERRUPTED)
                    {
                        Log.d (TAG, "Stopping ungracefully as requested");
                        mAPI.stop(false);
                        mStopUngracefulRequested = false;
                    }

                } while (mState != State.CLOSED && mState != State.INTERRUPTED);

                // INTERRUPTED means the tunnel ended abnormally, so the API is asked to stop once
                // more to reach CLOSED.
                if (mState == State.INTERRUPTED)
                {
                    ret = mAPI.stop(graceful);
                    if (ret != Status.VPN_OK)
                    {
                        Log.e(TAG, "The second stop tunnel request has failed");
                    }
                    else
                    {
                        do
                        {
                            Log.d (TAG, "Started waiting for callback notification");
                            mLock.wait();
                            Log.d (TAG, "Stopped waiting for callback notification");
                        } while (mState != State.CLOSED && mState != State.INTERRUPTED);

                        if (mState != State.CLOSED)
                        {
                            ret = Status.VPN_UNKNOWN;
                        }
                    }
                }
            }
            else
            {
                Log.e(TAG, "Stop tunnel request has failed");
            }
        }

        return ret;
    }

    /**
     * Asks the API for a status report; the answer reaches observers asynchronously through
     * TunnelStatusHandler. Throws RemoteException before startup has finished or when the request
     * is rejected.
     */
    public void getStatus() throws RemoteException
    {
        synchronized(mStarterLock)
        {
            if (mAPI == null || mStarted == false)
            {
                throw new RemoteException();
            }
        }

        if (mAPI.getStatus() == false)
        {
            throw new RemoteException();
        }
    }

    /**
     * Blocks until the API answers a statistics request and returns the caller's own object,
     * filled by the statistics callback. Throws RemoteException before startup or when the request
     * fails; an interrupt while waiting returns the object as filled so far.
     */
    public StatisticInfo getStatistics(StatisticInfo statisticInfo) throws RemoteException
    {
        synchronized(mStarterLock)
        {
            if (mAPI == null || mStarted == false)
            {
                throw new RemoteException();
            }
        }

        // One caller at a time. The statistics handler writes straight into this caller-supplied
        // object, so the same instance is returned once it is filled; mStatisticsLock is held
        // from the request to the wait, so the handler can't answer before this thread waits.
        synchronized(mStatisticsRequestLock)
        {
            synchronized(mStatisticsLock)
            {
                this.statisticInfo = statisticInfo;
                mStatisticsAnswered = false;

                if (mAPI.getStatistics() == false)
                {
                    throw new RemoteException();
                }

                // Wait for result from API. The statistics handler wakes this thread up
                try
                {
                    while (!mStatisticsAnswered)
                    {
                        mStatisticsLock.wait();
                    }
                }
                catch (InterruptedException ex)
                {
                    Log.d (TAG, "Interrupted waiting for statistics lock: " + ex.getStackTrace());
                }
            }
        }

        return statisticInfo;
    }

    /**
     * Delivers the certificate list through notifyCertificates, either at once from a cache
     * younger than 700 ms or later through Pkcs11CertificatesHandler after an API request. For a
     * cache stamped at 10000 ms, a call at 10500 ms is served from it and one at 10800 ms asks the
     * API.
     */
    public void getCertificates() throws RemoteException
    {
        synchronized(mStarterLock)
        {
            if (mAPI == null || mStarted == false)
            {
                throw new RemoteException();
            }
        }

        long t = (new Date()).getTime();

        if (mCertCache != null &&
            (t - mCertCache.timestamp) < CERT_CACHE_LIFETIME)
        {
            Log.d (TAG, "Certificates list was taken from cache");
            notifyCertificates(mCertCache.certs);
        }
        else
        {
            mAPI.getCertificates();
        }

    }

    /**
     * Supersedes queued requests of the same kind: each queued task whose class anotherTask is an
     * instance of is marked removed, then anotherTask is appended. Marked tasks stay queued, are
     * skipped by run() and reported as VPN_UNKNOWN, so only the newest setting is applied.
     */
    private void addSingleTask(AbstractTask anotherTask) {
        Iterator<AbstractTask> itr = mTasks.iterator();
        Log.i (TAG, String.format("Task queue:"));
        while (itr.hasNext()) {
            AbstractTask task = itr.next();
            Log.i (TAG, String.format ("    -- %s", task.getClass().getName()));
            if (task.getClass().isInstance(anotherTask)) {
                Log.i (TAG, String.format ("Removing similar task (marking as removed)"));
                task.markRemoved();
            }
        }
        addTask(anotherTask, false);
    }
    /**
     * Queues the change and returns its id for matching the later request status. Turning
     * autoconnect on while a stop is in CLOSING asks stopTunnel, through the flag and notifyAll,
     * to finish ungracefully so the queued task is not held up.
     */
    public int setAutoconnect(boolean autoconnect)
    {
        AbstractTask task = new AutoconnectTask(this, autoconnect);
        synchronized(mLock)
        {
            if (autoconnect && mState == State.CLOSING)
            {
                mStopUngracefulRequested = true;
                mLock.notifyAll();
            }
        }
        addSingleTask(task);
        return task.getId();
    }

    /**
     * Same pattern as setAutoconnect, except that any gateway change made while CLOSING escalates
     * the stop.
     */
    public int setRemoteGateway(String remoteGateway)
    {
        AbstractTask task = new RemoteGatewayTask(this, remoteGateway);
        synchronized(mLock)
        {
            if (mState == State.CLOSING)
            {
                mStopUngracefulRequested = true;
                mLock.notifyAll();
            }
        }
        addSingleTask(task);
        return task.getId();
    }

    /**
     * Queues a combined change and returns no id; it does not escalate a stop in CLOSING.
     */
    public void setAutoconnectAndRemoteGateway(boolean autoconnect, String remoteGateway)
    {
        AbstractTask task = new AutoconnectAndRemoteGatewayTask(this, autoconnect, remoteGateway);

        addSingleTask(task);
    }

    /**
     * Converts the schema to method 4 or 2 and queues the change, escalating a stop in CLOSING.
     * Returns 0 for null credentials, in which case nothing is queued.
     */
    public int setCredentials(Credentials credentials) throws RemoteException
    {
        int reqId = 0;
        if(credentials!=null){
            AbstractTask task = new CredentialPathTask(this, convertAuthSchemaToAuthMethod(credentials.getAuthSchema()), credentials.getCertificatePath(), credentials.getUsername(),credentials.getPassword());
            synchronized(mLock)
            {
                if (mState == State.CLOSING)
                {
                    mStopUngracefulRequested = true;
                    mLock.notifyAll();
                }
            }
            addSingleTask(task);
            reqId = task.getId();
        }
        return reqId;
    }

    public boolean getAutoconnect()
    {
        return mAutoconnect;
    }

    public String getRemoteGateway()
    {
        return mRemoteGateway;
    }

    /**
     * Fills the caller's object with the current settings; the password field is always set to
     * null.
     */
    public void getCredentials(Credentials credentials)
    {
        if(credentials!=null){
            credentials.setAuthSchema(convertAuthMethodToAuthSchema(mAuthMethod));
            credentials.setCertificatePath(mCredentialPath);
            /* NOTE: Do not share password */
            credentials.setPassword(null);
            credentials.setUsername(mUsername);
        }
    }

    public String getVpnUserId()
    {
        return mUserId;
    }

    /**
     * Each helper below appends one task; ConnectTask starts the tunnel only when autoconnect is
     * on and the tunnel is neither IN_PROGRESS nor ESTABLISHED, and otherwise just requests
     * status.
     */
    public void connectNow()
    {
        addTask(new ConnectTask(this), true);
    }

    public void disconnectNow()
    {
        addTask(new DisconnectTask(this), true);
    }

    public void disconnectUngracefulNow()
    {
        addTask(new DisconnectUngracefulTask(this), true);
    }

    public void reconnectNow()
    {
        addTask(new ReconnectTask(this), true);
    }

    public void reconnectUngracefulNow()
    {
        addTask(new ReconnectUngracefulTask(this), true);
    }

    /**
     * Decided under mLock: MOBIKE is attempted only on an ESTABLISHED tunnel, and any other state
     * gets a full ungraceful reconnect.
     */
    public void updateLocalGateway(String localGateway, String type)
    {
        synchronized(mLock)
        {
            if (mState == State.ESTABLISHED)
            {
                addTask(new LocalGatewayUpdateTask(this, localGateway, type), true);
            }
            else
            {
                Log.i (TAG, "State != ESTABLISHED -> can't mobike. Reconnecting ungracefully");

                /* Try to fix tunnel with full reconnect. */
                reconnectUngracefulNow();
            }
        }
    }

    /**
     * Appends the task to the tail of mTasks and logs up to 11 stack frames, starting with addTask
     * itself. The deque's capacity is Integer.MAX_VALUE, so put does not wait for space; an
     * interrupt is only logged and the task is not queued.
     */
    private void addTask(AbstractTask task, boolean first)
    {
        try {

            Log.i (TAG, String.format("Inserting new task %s", task.getClass().getName()));

            StackTraceElement[] els = new Throwable().getStackTrace();
            int limit = 10;
            for (StackTraceElement el : els) {
                if (limit < 0) {
                    Log.d(TAG, " > ...");
                    break;
                }
                Log.d(TAG, String.format(" > %s/%s.%s:%d", el.getFileName(), el.getClassName(), el.getMethodName(), el.getLineNumber()));
                limit--;
            }

            mTasks.put(task);
        }
        catch (InterruptedException e)
        {
            Log.e (TAG, "Putting task into the queue is interrupted: " + e.getStackTrace());
        }
    }

    /**
     * Hooks the concrete service implements, called from this class's starter threads, the queue
     * thread and the API callback threads.
     */
    public abstract void notifyObservers(int id, int state, int status, String type, String details, byte[] cert);
    public abstract void notifyRequestStatus(VpnRequestStatus reqStatus);
    protected abstract boolean requestAccountCreation();
    protected abstract boolean requestNewPassword();
    public abstract boolean isOnline();
    protected abstract boolean enableService(boolean enable);
    protected abstract void generateConfig();
    protected abstract boolean prepareVpnService();
    protected abstract void generateFd(String ip_address, String netmask, int mtu, String[] route_addresses);
    protected abstract void sendAppNotification (int messageId, VpnState state);
    protected abstract void sendPrefs();
    protected abstract void setAlwaysOnConnected(boolean connected);
	protected abstract boolean isPostLoad();
    public abstract void notifyCertificates(Cert[] certs);
    public abstract void updateApplicationState(VpnState machineState, VpnStatus status);
    protected abstract void checkForMSI();
    protected abstract boolean isCryptr();
    protected abstract String requestCertificateAlias();


    /**
     * Starter for preload mode: the interceptor is enabled through enableService, both helpers are
     * retried, and on a boot start it can block until a user is present before completing.
     */
    private static class ServiceStarterPreload extends ServiceStarter
    {
        private boolean mBootCheck = true;

        public ServiceStarterPreload(VpnStateMachine machine, boolean boot)
        {
            super(machine);
            mBootCheck = boot;
        }

        protected boolean startSshEngineUsermode()
        {
            boolean ret;

            VpnStateMachine machine = getVpnStatemachineRef().get();
            // A collected machine counts as a failed start.
            ret = machine == null ? false : machine.enableService(true);

            return ret;
        }

        @Override
        public void run()
        {

            Log.i(TAG, "Starting services: Preload");

            VpnStateMachine machine = getVpnStatemachineRef().get();
            if (machine != null)
            {

                if (!checkFirstTime())
                {
                    Log.d (TAG, "Interrupt starting services 2nd time");
                    return;
                }

                // Both helpers are tried each round; a round with any failure disables the
                // service, waits 1 s and is counted. After 3 failed rounds the loop ends and
                // startup continues to openAPI.
                boolean retry_needed = true;
                int retryCounter = 0;
                machine.generateConfig();

                if (!checkAPI()) {
                    Log.e(TAG, "API is null. Stopping service!");
                    machine.stopSelf();
                }
                /* Try to run sshengine_usermode and the policy manager.
                 * If either fails to run, disable the service and try again,
                 * up to START_RETRY_COUNT times. */
                while (retryCounter < START_RETRY_COUNT && retry_needed)
                {
                    Log.d(TAG, "Starting retry: " + retryCounter);
                    retry_needed = false;

                    if (!startSshEngineUsermode()){
                        retry_needed = true;
                    }

                    if (!startSecgoCip ()) {
                        retry_needed = true;
                        Log.e(TAG, "Policy manager didn't start!");
                    }

                    if (retry_needed) {
                        ++retryCounter;
                        machine.enableService(false);
                        Log.d(TAG, "Delaying for 1 sec before restart.");
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ex) {
                            Log.d(TAG, "Can't sleep starter thread");
                        }
                    }
                }


                Log.d (TAG, "Native services started!");

                openAPI();
                // On a boot start outside cryptr mode, completion waits until
                // mUserPresentCondition is signalled, unless mUserAlreadyPresent is already set;
                // an interrupt ends the wait.
                if(!machine.isCryptr()){
                    Log.d (TAG, "Trying to get mUserAlreadyPresent. Boot: " + mBootCheck);
                    if (!mUserAlreadyPresent.get() && mBootCheck)
                    {
                        mUserPresentLock.lock();
                        try {
                            Log.d (TAG, "Wait for mUserPresentCondition");
                            mUserPresentCondition.await();
                        } catch (InterruptedException e1) {
                            Log.e(TAG, "Wait for mUserPresentCondition interrupted");
                        } finally {
                            mUserPresentLock.unlock();
                        }
                    }
                }

                completeStart();
            }
        }
    }

    /**
     * Starter for postload mode: it extracts and runs the interceptor executable itself, tries
     * each helper once, and after completing startup re-checks the cached alias.
     */
    private static class ServiceStarterPostload extends ServiceStarter
    {
        private InterceptorThread  mInterceptor;

        public ServiceStarterPostload(VpnStateMachine machine)
        {
            super(machine);
        }

        @Override
        public void run() {

            Log.i(TAG, "Starting services: Postload");

            VpnStateMachine machine = getVpnStatemachineRef().get();

            if (machine != null)
            {
                if (!checkFirstTime()) {
                    Log.d (TAG, "Interrupt starting services 2nd time");
                    return;
                }

                machine.generateConfig();

                if (!checkAPI()) {
                    Log.e(TAG, "API is null. Stopping service!");
                    machine.stopSelf();
                }


                // mInterceptor is set only after a successful process start, so every new starter tries
                // once. Failures here are logged and startup continues.
                if (mInterceptor == null && !startSshEngineUsermode()){
                    Log.e(TAG, "Interceptor didn't start!");
                }

                if (!startSecgoCip ()) {
                    Log.e(TAG, "Policy manager didn't start!");
                }

                Log.d (TAG, "Native services started!");

                openAPI();
                completeStart();
                machine.validateAlias();

            }

        }

        /**
         * Copies an asset into the cache directory as filename plus postfix and marks it
         * executable. An existing executable file is reused without copying, so a new postfix
         * forces a fresh copy. Returns true only when the copy finished and the executable bit was
         * set.
         */
        private boolean installExe(Context ctx, String filename, String postfix)
        {
            boolean ret = true;
            File fileout = new File (ctx.getCacheDir(), filename + postfix);

            if (fileout.exists() && fileout.canExecute()) {
                return ret;
            }

            ret =  false;
            FileOutputStream fout = null;
            InputStream fin = null;

            try {
                fout = new FileOutputStream (fileout);
                fin = ctx.getAssets().open(filename);

                // Copies in 4096-byte chunks until read returns no more bytes.
                byte[] buf = new byte[4096];
                int lenread = fin.read(buf);
                while (lenread > 0) {
                    fout.write(buf, 0, lenread);
                    lenread = fin.read(buf);
                }

                if (!fileout.setExecutable(true))
                {
                    Log.v(TAG, "Failed to set executable permissions");
                }
                else
                {
                    ret = true;
                }
            } catch (IOException e) {
                Log.d(TAG, "IOException: " + e.getStackTrace());
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        Log.d(TAG, "IOException: " + e.getStackTrace());
                    }
                }

                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        Log.d(TAG, "IOException: " + e.getStackTrace());
                    }
                }
            }

            return ret;
        }

        /**
         * Extracts sshengine_usermode with the app's versionCode as suffix, runs it from the cache
         * directory and waits for its "sshengine" socket. For versionCode 57 the file is
         * cache/sshengine_usermode57; if the version cannot be read the suffix is empty. Returns
         * true only when the socket appeared.
         */
        protected boolean startSshEngineUsermode()
        {
            Boolean ret = false;
            VpnStateMachine machine = getVpnStatemachineRef().get();

            if (machine != null)
            {
                /* Extract the sshengine_usermode executable from the assets and start it */

                String interceptorPath, verPostfix;
                verPostfix = "";

                try
                {
                    PackageInfo pInfo = machine.getPackageManager().getPackageInfo(machine.getPackageName(), 0);
                    verPostfix = Integer.toString (pInfo.versionCode);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e(TAG, "Could not get version code");
                }

                interceptorPath = String.format("%s/%s", machine.getCacheDir().getPath(), "sshengine_usermode" + verPostfix);

                if (!installExe (machine.getApplicationContext(), "sshengine_usermode", verPostfix))
                {
                    Log.v(TAG, "cache/sshengine_usermode doesn't exist!");
                }
                else
                {
                    Process interceptorProcess = startProcess (machine.getCacheDir().getPath(), interceptorPath);
                    if (interceptorProcess == null)
                    {
                        Log.e(TAG, "Couldn't start interceptor. Exiting");
                    }
                    else
                    {
                        // The reader thread starts before the socket wait, so the helper's output
                        // is drained and logged from the start.
                        mInterceptor = new InterceptorThread(interceptorProcess);
                        mInterceptor.start();

                        if (!waitForSocket("sshengine"))
                        {
                            Log.e(TAG, "Intercptor didn't create socket!");
                        }
                        else
                        {
                            ret = true;
                        }
                    }
                }
            } // machine null check


            return ret;
        }

    }

    /**
     * Base of every queued request: a weak machine reference, an id used in request-status
     * reports, and a removed flag set by addSingleTask. The shared connect, disconnect and update
     * steps return VPN_E_ACCESS when the machine has been collected.
     */
    private static abstract class AbstractTask
    {
        private WeakReference<VpnStateMachine> mStateMachineRef;
        private int mId;
        private boolean mRemoved;

        public AbstractTask(VpnStateMachine stateMachine)
        {
            this.mStateMachineRef = new WeakReference<VpnStateMachine>(stateMachine);
            synchronized (VpnStateMachine.class)
            {
                this.mId = sInstanceCounter++;
            }
            this.mRemoved = false;
        }

        public abstract Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException;

        public int getId()
        {
            return this.mId;
        }

        public void markRemoved()
        {
            mRemoved = true;
        }

        public boolean isRemoved()
        {
            return mRemoved;
        }

        /**
         * Cancels the MOBIKE timer and, unless the tunnel is already CLOSED, runs stopTunnel; a
         * CLOSED tunnel returns VPN_OK at once.
         */
        protected Status disconnect(boolean graceful) throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(mStateMachineRef);
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = Status.VPN_OK;
            State state;

            synchronized(stateMachine.mLock)
            {
                state = stateMachine.mState;
                stateMachine.cancelSessionPersistenceTimer();
            }

            if (state != State.CLOSED)
            {
                ret = stateMachine.stopTunnel(graceful);
            }

            return ret;
        }

        /**
         * Starts the tunnel only when autoconnect is on and the tunnel is not IN_PROGRESS or
         * ESTABLISHED; otherwise it requests a status report and returns VPN_OK, so observers
         * still hear the current state.
         */
        protected Status connect() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(mStateMachineRef);
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = Status.VPN_OK;
            State state;

            synchronized(stateMachine.mLock)
            {
                state = stateMachine.mState;
            }

            Log.d (TAG, "connect()");

            if (stateMachine.mAutoconnect && state != State.IN_PROGRESS && state != State.ESTABLISHED)
            {
                Log.d (TAG, "connect(): start");
                ret = stateMachine.startTunnel();
            }
            else
            {
                stateMachine.mAPI.getStatus();
            }

            return ret;
        }

        /**
         * Applies changed settings: saves them to preferences first, then gracefully disconnects a
         * tunnel that is not CLOSED and reconnects if autoconnect is on. A failed disconnect
         * returns its status without reconnecting; with autoconnect off the result is VPN_OK.
         */
        protected Status update() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(mStateMachineRef);
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret;

            stateMachine.savePrefs();
            State state;

            synchronized(stateMachine.mLock)
            {
                state = stateMachine.mState;
            }

            if (state != State.CLOSED)
            {
                Log.d (TAG, String.format ("update(): requested when state is %s", state));
                ret = disconnect(true);

                if (ret != Status.VPN_OK)
                {
                    Log.d (TAG, "update(): couldn't disconnect");
                    return ret;
                }
            }

            if (stateMachine.mAutoconnect)
            {
                ret = connect();
            }
            else
            {
                ret = Status.VPN_OK;
            }

            return ret;
        }

        protected WeakReference<VpnStateMachine> getStateMachineref(){
            return this.mStateMachineRef;
        }
    }

    private static class DisconnectTask extends AbstractTask
    {
        public DisconnectTask(VpnStateMachine stateMachine)
        {
            super(stateMachine);
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            return super.disconnect(true);
        }
    }

    private static class DisconnectUngracefulTask extends AbstractTask
    {
        public DisconnectUngracefulTask(VpnStateMachine stateMachine)
        {
            super(stateMachine);
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            return super.disconnect(false);
        }
    }

    /**
     * Connects without a prior disconnect; a VPN_E_USER result turns autoconnect off and tells the
     * subclass, so that failure is not retried automatically.
     */
    private static class ConnectTask extends AbstractTask
    {
        public ConnectTask(VpnStateMachine stateMachine)
        {
            super(stateMachine);
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(getStateMachineref());
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = super.connect();

            if (ret == Status.VPN_E_USER)
            {
                Log.i (TAG, "ConnectTask/connect() was denied by user - DISABLING autoconnect");
                stateMachine.mAutoconnect = false;
                stateMachine.setAlwaysOnConnected(stateMachine.mAutoconnect);
            }
            else if (ret != Status.VPN_OK)
            {
                Log.e (TAG, String.format ("ReconnectTask/connect(): UNHANDLED FAILURE %s", ret.toString()));
            }

            return ret;
        }
    }

    /**
     * Disconnects, gracefully unless setGraceful(false) was called, and connects only if the
     * disconnect returned VPN_OK; VPN_E_USER from the connect turns autoconnect off.
     */
    private static class ReconnectTask extends AbstractTask
    {
        private boolean mGraceful = true;

        public ReconnectTask(VpnStateMachine stateMachine)
        {
            super(stateMachine);
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(getStateMachineref());
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = super.disconnect(mGraceful);

            if (ret == Status.VPN_OK)
            {
                ret = super.connect();

                if (ret == Status.VPN_E_USER)
                {
                    Log.i (TAG, "ReconnectTask/connect() was denied by user - DISABLING autoconnect");
                    stateMachine.mAutoconnect = false;
                    stateMachine.setAlwaysOnConnected(stateMachine.mAutoconnect);
                }
                else if (ret != Status.VPN_OK)
                {
                    Log.e (TAG, String.format ("ReconnectTask/connect(): UNHANDLED FAILURE %s", ret.toString()));
                }
            }
            else
            {
                Log.e (TAG, "Reconnect failed");
            }

            return ret;
        }

        protected void setGraceful(boolean graceful)
        {
            mGraceful = graceful;
        }
    }

    /**
     * Ungraceful variant, queued by the MOBIKE timeout and by connectivity changes that arrive
     * when the tunnel is not ESTABLISHED.
     */
    private static class ReconnectUngracefulTask extends ReconnectTask
    {
        public ReconnectUngracefulTask(VpnStateMachine stateMachine)
        {
            super(stateMachine);
            super.setGraceful(false);
        }
    }

    /**
     * MOBIKE step: it hands the new local address to the API only while autoconnect is on; the API
     * result is not checked, and once the machine is found the task reports VPN_OK.
     */
    private static class LocalGatewayUpdateTask extends AbstractTask
    {
        private final String _mLocalGateway;
        private final String _mConnectionType;

        public LocalGatewayUpdateTask(VpnStateMachine stateMachine, String localGateway, String connectionType)
        {
            super(stateMachine);
            _mLocalGateway  = localGateway;
            _mConnectionType = connectionType;
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(getStateMachineref());
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = Status.VPN_OK;

            if (stateMachine.mAPI != null && stateMachine.mAutoconnect)
            {
                stateMachine.mAPI.updateLocalGateway(_mLocalGateway, _mConnectionType);
                Log.d (TAG, "Setting local gateway and IGNORING return code");
            }

            return ret;
        }
    }

    /**
     * Does nothing for an unchanged value. On a change it applies the value, caches the
     * certificate alias when enabling, informs the subclass and runs update(); a VPN_E_USER result
     * restores the old value, so enabling autoconnect and then refusing the rights
     * prepareVpnService asks for leaves it off again.
     */
    private static class AutoconnectTask extends AbstractTask
    {
        private final boolean _mAutoconnect;

        public AutoconnectTask(VpnStateMachine stateMachine, boolean autoconnect)
        {
            super(stateMachine);
            _mAutoconnect = autoconnect;
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(getStateMachineref());
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = Status.VPN_OK;

            if (stateMachine.mAutoconnect != _mAutoconnect)
            {
                boolean old_autoconnect = stateMachine.mAutoconnect;
                stateMachine.mAutoconnect = _mAutoconnect;
                if (stateMachine.mAutoconnect) {
                    stateMachine.setCachedCertificate();
                }

                stateMachine.setAlwaysOnConnected(stateMachine.mAutoconnect);

                ret = super.update();

                if (ret == Status.VPN_E_USER)
                {
                    Log.i (TAG, String.format ("update() has failed - returning autoconnect to <%b>", old_autoconnect));
                    stateMachine.mAutoconnect = old_autoconnect;
                    stateMachine.setAlwaysOnConnected(stateMachine.mAutoconnect);
                }
                else if (ret != Status.VPN_OK)
                {
                    Log.e (TAG, String.format ("update(): UNHANDLED FAILURE %s", ret.toString()));
                }
            }

            return ret;
        }
    }

    /**
     * Ignores an unchanged gateway. A new value is stored only if Patterns.IP_ADDRESS matches it,
     * in which case the pending password-change requirement is cleared and update() reconnects; a
     * non-matching value gives VPN_E_CONFIG and leaves the old gateway in place.
     */
    private static class RemoteGatewayTask extends AbstractTask
    {
        private final String _mRemoteGateway;

        public RemoteGatewayTask(VpnStateMachine stateMachine, String remoteGateway)
        {
            super(stateMachine);
            _mRemoteGateway = remoteGateway;
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(getStateMachineref());
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = Status.VPN_OK;

            if (!stateMachine.mRemoteGateway.equals(_mRemoteGateway))
            {
                if (Patterns.IP_ADDRESS.matcher(_mRemoteGateway).matches())
                {
                    stateMachine.mRemoteGateway = _mRemoteGateway;
                    stateMachine.setNewPasswordRequired(false);
                    ret = super.update();
                }
                else
                {
                    ret = Status.VPN_E_CONFIG;
                }
            }

            return ret;
        }
    }


    /**
     * Applies autoconnect and gateway together with a single update(). The gateway is stored here
     * without a format check, and startTunnel later rejects a non-IP value with VPN_E_CONFIG.
     */
    private static class AutoconnectAndRemoteGatewayTask extends AbstractTask
    {
        private final boolean _mAutoconnect;
        private final String _mRemoteGateway;

        public AutoconnectAndRemoteGatewayTask(VpnStateMachine stateMachine, boolean autoconnect, String remoteGateway)
        {
            super(stateMachine);
            _mAutoconnect = autoconnect;
            _mRemoteGateway = remoteGateway;
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(getStateMachineref());
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = Status.VPN_OK;
            boolean update = false;

            if (stateMachine.mAutoconnect != _mAutoconnect || !stateMachine.mRemoteGateway.equals(_mRemoteGateway))
            {
                update = true;
            }

            if (stateMachine.mAutoconnect != _mAutoconnect)
            {
                stateMachine.mAutoconnect = _mAutoconnect;
                stateMachine.setAlwaysOnConnected(stateMachine.mAutoconnect);
            }

            if (!stateMachine.mRemoteGateway.equals(_mRemoteGateway))
            {
                stateMachine.mRemoteGateway = _mRemoteGateway;
                stateMachine.setNewPasswordRequired(false);
            }

            if (update)
            {
                ret = super.update();
            }

            return ret;
        }
    }

    /**
     * Applies authentication method, certificate path, user name and password, and runs update()
     * once if any of them changed. When nothing changed the task returns its initial VPN_E_CONFIG
     * rather than VPN_OK.
     */
    private static class CredentialPathTask extends AbstractTask
    {
        private final String _mCredentialPath;
        private final int _mAuthMethod;
        private final String _mUsername;
        private final String _mPassword;


        public CredentialPathTask(VpnStateMachine stateMachine, int authMethod, String credentialPath,  String username,  String password)
        {
            super(stateMachine);
            _mCredentialPath = credentialPath;
            _mAuthMethod = authMethod;
            _mUsername = username;
            _mPassword = password;
        }

        public Status execute() throws VpnApiUnrecoverableErrorException, InterruptedException
        {
            VpnStateMachine stateMachine;
            try {
                stateMachine = getStateMachine(getStateMachineref());
            }catch (WeakObjectNotFoundException exc){
                return Status.VPN_E_ACCESS;
            }

            Status ret = Status.VPN_E_CONFIG;
            boolean update = false;

            //If certificatePath is not defined but we are in crypter, nothing to change in case of Tunnel cert mode
            if(_mCredentialPath==null && stateMachine.isCryptr()){
                return ret;
            }

            // A method switch also clears the pending password-change requirement.
            if (stateMachine.mAuthMethod !=_mAuthMethod){
                stateMachine.mAuthMethod = _mAuthMethod;
                stateMachine.setNewPasswordRequired(false);
                update = true;
            }

            // A null path asks the user for an alias, which getAlias stores into mCredentialPath.
            // If none is chosen the task ends with VPN_E_CONFIG, and when the method had just
            // changed it also queues autoconnect off.
            if(_mCredentialPath==null){
                if (!stateMachine.getAlias(false, false)){
                    if(update){
                        stateMachine.setAutoconnect(false);
                    }
                    return ret;
                }else{
                    update=true;
                }
            } else if (stateMachine.mCredentialPath==null || !stateMachine.mCredentialPath.equals(_mCredentialPath)){
                stateMachine.mCredentialPath = _mCredentialPath;
                stateMachine.setNewPasswordRequired(false);
                update = true;
            }

            if (stateMachine.mUsername == null){
                if(_mUsername != null){
                    update = true;
                    stateMachine.mUsername = _mUsername;
                }
            }else{
                if(!stateMachine.mUsername.equals(_mUsername)){
                    stateMachine.mUsername = _mUsername;
                    update = true;
                }
            }

            // A stored password is replaced by null only when the user name is null as well: with
            // stored "x", user "bob" and password null, "x" is kept and this field causes no
            // update.
            if (stateMachine.mPassword == null){
                if(_mPassword != null){
                    update = true;
                    stateMachine.mPassword = _mPassword;
                }
            }else{
                if(!stateMachine.mPassword.equals(_mPassword)){
                    if(_mPassword != null || _mUsername == null)
                    {
                        update = true;
                        stateMachine.mPassword = _mPassword;
                    }
                }
            }

            if (update)
            {
                ret = super.update();
            }

            return ret;
        }
    }

    /**
     * Snapshot handed from the certificates callback to getCertificates; timestamp is in
     * milliseconds since the epoch.
     */
    private static class CertCache
    {
        private Cert[] certs;
        private long timestamp;
    }

    protected void setAccountmanager(AccountManager accountManager){
        mAccountManager = accountManager;
    }

    protected void setUsername(String candidateLogin){
        this.mUsername = candidateLogin;
    }

    protected void setPassword(String candidatePassword){
        mPassword = candidatePassword;
    }
    protected void setNewPassword(String newPassword){
        mNewPassword = newPassword;
    }

    protected String getNewPassword(){
        return mNewPassword;
    }

    /**
     * True for any non-empty gateway; unlike startTunnel it does not check the IP format.
     */
    protected boolean checkRemoteGatewayValid(){
        return mRemoteGateway!=null && !mRemoteGateway.isEmpty();
    }

    /**
     * True for any non-empty path, including the alias-less default "/0".
     */
    protected boolean checkCertValid(){
        return mCredentialPath!=null && !mCredentialPath.isEmpty();
    }

    protected String getCredentialPath(){
        return mCredentialPath;
    }

    protected int getAuthMethod(){
        return mAuthMethod;
    }

    protected Object getLock(){
        synchronized(mLock)
        {
            return mLock;
        }
    }

    /**
     * The password-change flag lives in the application object, which is also where startTunnel
     * reads it.
     */
    private void setNewPasswordRequired(boolean isRequired)
    {
        Log.d(TAG, "setNewPasswordRequired: " + isRequired);
        MainApplication app = (MainApplication)getApplication();
        app.setNewPasswordRequired(isRequired);
    }

    private boolean isNewPasswordRequired()
    {
        Log.d(TAG, "isNewPasswordRequired");
        MainApplication app = (MainApplication)getApplication();
        return app.isNewPasswordRequired();
    }

    /**
     * Re-caches the alias named in mCredentialPath so the next startTunnel, which reads the cached
     * alias, uses it. A path without ':' such as "/0" has no alias and stores nothing; "/0:work"
     * stores "work" and, if KeyChain yields a chain, its first subject DN.
     */
    private void setCachedCertificate()
    {
        if (isCryptr() || mCredentialPath == null)
        {
            return;
        }

        String ss[] = mCredentialPath.split(":");
        if (ss.length > 1)
        {
            String alias = ss[1];
            SharedPreferences keyChainPref = getSharedPreferences(KeyChainServer.KC_SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor kcPrefEditor = null;
            if (keyChainPref != null)
            {
                kcPrefEditor = keyChainPref.edit();
            }

            if (kcPrefEditor != null)
            {
                kcPrefEditor.putString("cachedAlias", alias);
                X509Certificate[] chain = null;
                try {
                    chain = KeyChain.getCertificateChain(this, alias);
                    if (chain != null && chain.length > 0) {
                        kcPrefEditor.putString("cachedSubjectDN", chain[0].getSubjectDN().getName());
                    }
                } catch (KeyChainException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                kcPrefEditor.commit();
                Log.i(TAG, "Alias cached: " + alias);
            }
        }
    }

    public State getState()
    {
        State ret;

        synchronized(mLock)
        {
            ret = mState;
        }

        return ret;
    }

    public void processTunnelRequest(String ip_address, String netmask, int mtu, String[] route_addresses)
    {
        generateFd(ip_address, netmask, mtu, route_addresses);
    }

    /**
     * Loads settings from the default shared preferences with defaults of autoconnect off, empty
     * gateway, path "/0" and method 2. A stored autoconnect also re-asserts the always-on state
     * through the subclass.
     */
    public void loadPrefs()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mAutoconnect   = preferences.getBoolean("pref_autoconnect", false);
        mRemoteGateway = preferences.getString("pref_remote_gateway", "");
        mCredentialPath = preferences.getString("pref_credential_path", "/0");
        mAuthMethod = preferences.getInt("auth_method", 2);

        if (mAutoconnect) {
            setAlwaysOnConnected(true);
        }

        Log.d(TAG, "Loaded autoconnect: "+mAutoconnect +", remote gateway: "+mRemoteGateway+", credential path: "+mCredentialPath);
    }

    /**
     * Persists the same four keys loadPrefs reads, commits synchronously, then lets the subclass
     * publish them.
     */
    public void savePrefs() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString ("pref_remote_gateway", mRemoteGateway);
        editor.putString ("pref_credential_path", mCredentialPath);
        editor.putBoolean ("pref_autoconnect", mAutoconnect);
        editor.putInt("auth_method", mAuthMethod);
        editor.commit();

        sendPrefs();
    }

    /**
     * Checks the cached alias on a new thread because KeyChain.getCertificateChain blocks and may
     * not run on the main thread. If the alias is empty, KeyChain returns no chain, or the lookup
     * fails, the cached alias and DN are blanked, mCredentialPath falls back to "/0" and the
     * subclass is told to publish preferences. Does nothing in cryptr mode.
     */
    public void validateAlias() {
        if(isCryptr()) return;
        Thread validationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Validate alias");
                boolean isValid = false;
                SharedPreferences keyChainPref = getSharedPreferences(KeyChainServer.KC_SHARED_PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor kcPrefEditor = keyChainPref.edit();
                String alias = keyChainPref.getString("cachedAlias", "");
                if (alias != null && !alias.isEmpty()) {
                    try {
                        X509Certificate[] chain = KeyChain.getCertificateChain(VpnStateMachine.this, alias);
                        if (chain != null) {
                            isValid = true;
                        }
                    } catch (KeyChainException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!isValid) {
                    Log.d(TAG, "Alias is not valid");
                    kcPrefEditor.putString("cachedAlias", "");
                    kcPrefEditor.putString("cachedSubjectDN", "");
                    mCredentialPath = "/0";
                    kcPrefEditor.commit();
                    sendPrefs();
                }
            }
        });
        validationThread.start();
    }

	/**
	 * Resolves a weak reference for the inner handlers and tasks, turning a collected machine into
	 * WeakObjectNotFoundException so each caller can return with its own result.
	 */
	public static VpnStateMachine getStateMachine(
			WeakReference<VpnStateMachine> stateMachineRef) 
			throws WeakObjectNotFoundException {
		VpnStateMachine stateMachine = stateMachineRef.get();
		if (stateMachine == null) {
			Log.e(TAG, "VpnStateMachine object not exists.");
			throw new WeakObjectNotFoundException();
		}
		return stateMachine;
	}
}
