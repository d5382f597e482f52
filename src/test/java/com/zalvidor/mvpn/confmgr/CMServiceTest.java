/*
 * Exercises the configuration manager from a client's side. Each test boots the app, binds the VPN
 * API and the CM, points the CM at the local test server, brings the tunnel up, and then waits on
 * what the CM does. The CM answers asynchronously through a registered callback that files each
 * answer in mAnswers under its request id, while the VPN observer sets mEstablished. The tests
 * poll both through Device.runUntil. Log lines and the written vpnconfig.xml serve as further
 * evidence.
 */
package com.zalvidor.mvpn.confmgr;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.zalvidor.mvpn.Device;
import com.zalvidor.mvpn.api.Credentials;
import com.zalvidor.mvpn.api.EventInfo;
import com.zalvidor.mvpn.api.IVpnObserverCallback;
import com.zalvidor.mvpn.api.IVpnService;
import com.zalvidor.mvpn.common.Crypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import host.CmServer;
import host.ShadowServiceManager;
import host.ShadowVpnDevice;
import host.VpnEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CMServiceTest {

    private Application mApp;
    private IVpnService mVpn;
    /**
     * Set from the observer's notify when any event reports ESTABLISHED; it is never reset within
     * a test.
     */
    private final AtomicBoolean mEstablished = new AtomicBoolean();
    /**
     * Maps each request id to its answer: a policy, a revision string or the list of names.
     * Callbacks write it while polling conditions read it, hence the concurrent map.
     */
    private final Map<Long, Object> mAnswers = new ConcurrentHashMap<Long, Object>();

    private final IMvpnCmCallback.Stub mCallback = new IMvpnCmCallback.Stub() {
        public void policyReceived(String policy, long id) {
            mAnswers.put(id, policy);
        }

        public void policyRevisionReceived(String revision, long id) {
            mAnswers.put(id, revision);
        }

        public void policyListReceived(String[] policies, long id) {
            mAnswers.put(id, Arrays.asList(policies));
        }

        public void policyListRevisionReceived(String revision, long id) {
            mAnswers.put(id, revision);
        }

        public void error(long id) {
            // Errors merge instead of overwriting: a second error for the same id turns "error"
            // into "error, error", which lets a test assert that exactly one arrived.
            mAnswers.merge(id, "error", (first, next) -> first + ", " + next);
        }

        public void policyListUpdated() {
        }

        public void policyUpdated() {
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ShadowVpnDevice.consentGiven();
    }

    private IMvpnCmService bindCm() throws Exception {
        // Also stores the VPN proxy that connectVpn needs, so this must run before it.
        mVpn = Device.bindVpnApi();
        return IMvpnCmService.Stub.asInterface(Device.bind("com.zalvidor.mvpn.confmgr.IMvpnCmService"));
    }

    private void connectVpn() throws Exception {
        Device.call(() -> {
            // The observer is registered before autoconnect is switched on, so the ESTABLISHED
            // event can't be missed.
            mVpn.register(new IVpnObserverCallback.Stub() {
                public void notify(List<EventInfo> events) {
                    for (EventInfo event : events) {
                        if (event.getState() == EventInfo.VpnState.ESTABLISHED.ordinal()) {
                            mEstablished.set(true);
                        }
                    }
                }
            });
            mVpn.setRemoteGateway(VpnEngine.gateway().getProperty("address"));
            mVpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("secret")));
            // Returns the autoconnect result only so the lambda fits Callable.
            return mVpn.setAutoconnect(true);
        });
        Device.runUntil(20000, () -> mEstablished.get());
    }

    /**
     * Sends a client request once the CM has seen the tunnel up: the CM hears of it apart from the
     * test's observer, and until then refuses requests with -1.
     */
    private static long whenEstablished(final Callable<Long> request) throws Exception {
        // Every step sends the request again until one is accepted; the accepted id is the one
        // returned.
        final AtomicLong id = new AtomicLong(-1);
        Device.runUntil(5000, () -> {
            id.set(request.call());
            return id.get() != -1;
        });
        return id.get();
    }

    private File vpnConfig() {
        return new File(ShadowServiceManager.FILES_DIR, "vpnconfig.xml");
    }

    private static String lastLog(String tag, String start) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Each match overwrites the previous one, so the last matching entry wins; null means
            // no entry for the tag starts that way.
            if (item.msg.startsWith(start)) {
                last = item.msg;
            }
        }
        return last;
    }

    /** J18: once the tunnel is up the policy is fetched, written and announced. */
    @Test
    public void establishedTunnelUpdatesThePolicy() throws Exception {
        IMvpnCmService cm = bindCm();
        cm.registerCallback(mCallback);
        cm.setServersIp("127.0.0.1", null);
        connectVpn();

        // Waits until the written file holds text from the server's policy.
        Device.runUntil(20000, () -> new String(Files.readAllBytes(vpnConfig().toPath())).contains("Head office"));
        final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.runUntil(5000, () -> shadowOf(notifications).getNotification(4335) != null);
        assertEquals("default", cm.getPolicyName());

        // With the tunnel still up (the CM hears of it once more), the list comes from what the update fetched.
        Device.call(() -> {
            mVpn.getStatus();
            return null;
        });
        // Waits for the CM to log the state a second time, which shows that the getStatus round
        // trip reached it.
        Device.runUntil(5000, () -> ShadowLog.getLogsForTag("MVPN_CM").stream().filter(item -> item.msg.equals("State: ESTABLISHED")).count() > 1);
        // Id 0 comes back directly, and mAnswers holds the list under that same id.
        assertEquals(0, cm.getPolicies());
        assertEquals(Arrays.asList("default", "branch"), mAnswers.get(0L));

        // An answer without the schedule hints keeps the last ones the server sent.
        CmServer.withoutHints();
        final long list = cm.getPoliciesRevision();
        // Only waiting for the answer ensures that the session-window log has been written before
        // it is read.
        Device.runUntil(20000, () -> mAnswers.containsKey(list));
        assertEquals("New session window applied. TimerMin = 3600s TimerMax = 7200s",
                lastLog("MVPN_CM [HANDLER]", "New session window applied."));
    }

    /** J17: a client asks the CM for the list, a policy revision and an unknown policy. */
    @Test
    public void clientRequestsReachTheServerOnlyWithTheTunnelUp() throws Exception {
        IMvpnCmService cm = bindCm();
        cm.registerCallback(mCallback);
        cm.setServersIp("127.0.0.1", null);
        assertEquals("127.0.0.1", cm.getServersIp(true));
        // Before the tunnel is up, the request is refused with -1 and no callback is due.
        assertEquals(-1, cm.getPoliciesRevision());

        connectVpn();
        // Each request stops the downloads still running, so they go one at a time.
        final long list = whenEstablished(() -> cm.getPoliciesRevision());
        Device.runUntil(20000, () -> mAnswers.containsKey(list));
        assertTrue(((String) mAnswers.get(list)).contains("7"));
        final long revision = cm.getPolicyRevisionByName("branch");
        Device.runUntil(20000, () -> mAnswers.containsKey(revision));
        assertEquals("1", mAnswers.get(revision));
        final long defaultRevision = cm.getDefaultPolicyRevision();
        Device.runUntil(20000, () -> mAnswers.containsKey(defaultRevision));
        assertEquals("3", mAnswers.get(defaultRevision));
        // The server doesn't know the name: its 404 ends the request at once, with one error.
        final long unknown = cm.getPolicyByName("nosuch");
        Device.runUntil(5000, () -> mAnswers.containsKey(unknown));
        assertEquals("error", mAnswers.get(unknown));
        // No failover was logged, so every answer came from the primary server.
        assertEquals(null, lastLog("MVPN_CM", "Switching to secondary server"));
    }

    /** A primary server whose certificate doesn't name it is refused and retried, then the secondary one serves. */
    @Test
    public void failedPrimaryFallsBackToTheSecondaryServer() throws Exception {
        IMvpnCmService cm = bindCm();
        cm.registerCallback(mCallback);
        cm.setServersIp("localhost", null);
        cm.setServersIp(null, "127.0.0.1");
        connectVpn();
        final long list = whenEstablished(() -> cm.getPoliciesRevision());
        // The longer wait leaves room for the refused primary to be retried before the CM switches
        // over.
        Device.runUntil(60000, () -> mAnswers.containsKey(list));
        assertTrue(((String) mAnswers.get(list)).contains("7"));
        // The log confirms that the answer came only after the switch.
        assertEquals("Switching to secondary server", lastLog("MVPN_CM", "Switching to secondary server"));
    }

    /** A revision document that doesn't parse reaches the client as an error. */
    @Test
    public void badRevisionDocumentIsAnError() throws Exception {
        // Overridden before the CM binds, so every answer for the revision path is the unclosed
        // element and can't parse.
        CmServer.override("/rest/1/policy/rev", "<policyListRevision>");
        IMvpnCmService cm = bindCm();
        cm.registerCallback(mCallback);
        cm.setServersIp("127.0.0.1", null);
        connectVpn();
        final long list = whenEstablished(() -> cm.getPoliciesRevision());
        Device.runUntil(20000, () -> mAnswers.containsKey(list));
        assertEquals("error", mAnswers.get(list));
    }

    /** A stored policy name the list no longer has falls back to the default policy. */
    @Test
    public void policyMissingFromTheListFallsBackToDefault() throws Exception {
        // Stored before boot, so the CM starts with a policy name that the server's list lacks.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("policy_name", "gone").commit();
        IMvpnCmService cm = bindCm();
        // No callback is registered; the test reads only the name the CM settles on.
        cm.setServersIp("127.0.0.1", null);
        connectVpn();
        // Waiting for the policy text in the file ensures the fallback has been applied before the
        // name is read.
        Device.runUntil(20000, () -> new String(Files.readAllBytes(vpnConfig().toPath())).contains("Head office"));
        assertEquals("default", cm.getPolicyName());
    }
}
