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
    private final AtomicBoolean mEstablished = new AtomicBoolean();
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
            mAnswers.put(id, "error");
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
        mVpn = Device.bindVpnApi();
        return IMvpnCmService.Stub.asInterface(Device.bind("com.zalvidor.mvpn.confmgr.IMvpnCmService"));
    }

    private void connectVpn() throws Exception {
        Device.call(() -> {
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
            return mVpn.setAutoconnect(true);
        });
        Device.runUntil(20000, () -> mEstablished.get());
    }

    /**
     * Sends a client request once the CM has seen the tunnel up: the CM hears of it apart from the
     * test's observer, and until then refuses requests with -1.
     */
    private static long whenEstablished(final Callable<Long> request) throws Exception {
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

    /** J18: once the tunnel is up the policy is fetched, written and announced. */
    @Test
    public void establishedTunnelUpdatesThePolicy() throws Exception {
        IMvpnCmService cm = bindCm();
        cm.setServersIp("127.0.0.1", null);
        connectVpn();

        Device.runUntil(20000, () -> new String(Files.readAllBytes(vpnConfig().toPath())).contains("Head office"));
        final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.runUntil(5000, () -> shadowOf(notifications).getNotification(4335) != null);
        assertEquals("default", cm.getPolicyName());
    }

    /** J17: a client asks the CM for the list, a policy revision and an unknown policy. */
    @Test
    public void clientRequestsReachTheServerOnlyWithTheTunnelUp() throws Exception {
        IMvpnCmService cm = bindCm();
        cm.registerCallback(mCallback);
        cm.setServersIp("127.0.0.1", null);
        assertEquals("127.0.0.1", cm.getServersIp(true));
        assertEquals(-1, cm.getPoliciesRevision());

        connectVpn();
        // Each request stops the downloads still running, so they go one at a time.
        final long list = whenEstablished(() -> cm.getPoliciesRevision());
        Device.runUntil(20000, () -> mAnswers.containsKey(list));
        assertTrue(((String) mAnswers.get(list)).contains("7"));
        final long revision = cm.getPolicyRevisionByName("branch");
        Device.runUntil(20000, () -> mAnswers.containsKey(revision));
        assertTrue(((String) mAnswers.get(revision)).contains("<policyRevision>1</policyRevision>"));
        final long defaultRevision = cm.getDefaultPolicyRevision();
        Device.runUntil(20000, () -> mAnswers.containsKey(defaultRevision));
        assertEquals("<policyRevision>3</policyRevision>", mAnswers.get(defaultRevision));
        // The unknown name is retried on the primary and the secondary server before it fails.
        final long unknown = cm.getPolicyByName("nosuch");
        Device.runUntil(60000, () -> mAnswers.containsKey(unknown));
        assertEquals("error", mAnswers.get(unknown));
    }

    /** A primary server that doesn't answer is retried, then the secondary one serves. */
    @Test
    public void failedPrimaryFallsBackToTheSecondaryServer() throws Exception {
        IMvpnCmService cm = bindCm();
        cm.registerCallback(mCallback);
        cm.setServersIp("127.0.0.2", null);
        cm.setServersIp(null, "127.0.0.1");
        connectVpn();
        final long list = whenEstablished(() -> cm.getPoliciesRevision());
        Device.runUntil(60000, () -> mAnswers.containsKey(list));
        assertTrue(((String) mAnswers.get(list)).contains("7"));
    }

    /** A revision document that doesn't parse reaches the client as an error. */
    @Test
    public void badRevisionDocumentIsAnError() throws Exception {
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
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("policy_name", "gone").commit();
        IMvpnCmService cm = bindCm();
        cm.setServersIp("127.0.0.1", null);
        connectVpn();
        Device.runUntil(20000, () -> new String(Files.readAllBytes(vpnConfig().toPath())).contains("Head office"));
        assertEquals("default", cm.getPolicyName());
    }
}
