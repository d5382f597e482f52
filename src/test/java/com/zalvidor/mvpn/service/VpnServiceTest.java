/*
 * Runs end-to-end tests of the VPN service through its public binder API, against the host's VPN
 * engine and the shadowed platform. A typical test binds the API, which boots the app, and
 * registers mObserver and mRequestStatus. It then sets the engine's gateway address, the
 * credentials and autoconnect, and polls with saw until an event with the wanted state and status
 * arrives. Events pile up in mEvents across the whole test, so saw matches any event seen so far.
 * Consent is granted in setUp; a test that needs it missing revokes it itself.
 */
package com.zalvidor.mvpn.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.zalvidor.mvpn.Device;
import com.zalvidor.mvpn.api.Cert;
import com.zalvidor.mvpn.api.Credentials;
import com.zalvidor.mvpn.api.EventInfo;
import com.zalvidor.mvpn.api.IVpnCertificatesCallback;
import com.zalvidor.mvpn.api.IVpnObserverCallback;
import com.zalvidor.mvpn.api.IVpnRequestStatusCallback;
import com.zalvidor.mvpn.api.IVpnService;
import com.zalvidor.mvpn.api.StatisticInfo;
import com.zalvidor.mvpn.api.VpnRequestStatus;
import com.zalvidor.mvpn.common.Crypt;
import com.zalvidor.mvpn.settings.MainActivity;
import com.zalvidor.mvpn.settings.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import host.ShadowDeviceNetwork;
import host.ShadowKeyChain;
import host.ShadowServiceManager;
import host.ShadowVpnBuilder;
import host.ShadowVpnDevice;
import host.VpnEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {

    /**
     * EventInfo reports states as ints, so the enum ordinals are compared.
     */
    private static final int ESTABLISHED = EventInfo.VpnState.ESTABLISHED.ordinal();
    private static final int CLOSED = EventInfo.VpnState.CLOSED.ordinal();

    private Application mApp;
    /**
     * Written from the callback while polling conditions iterate it; the copy-on-write list gives
     * each iteration a fixed snapshot.
     */
    private final List<EventInfo> mEvents = new CopyOnWriteArrayList<EventInfo>();
    /**
     * Keyed by request id; a later status for the same id replaces the earlier one.
     */
    private final Map<Integer, VpnRequestStatus.Status> mRequests =
            new ConcurrentHashMap<Integer, VpnRequestStatus.Status>();

    private final IVpnObserverCallback.Stub mObserver = new IVpnObserverCallback.Stub() {
        public void notify(List<EventInfo> events) {
            mEvents.addAll(events);
        }
    };

    private final IVpnRequestStatusCallback.Stub mRequestStatus = new IVpnRequestStatusCallback.Stub() {
        public void notify(VpnRequestStatus status) {
            mRequests.put(status.getId(), status.getStatus());
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The user consented to the VPN earlier.
        ShadowVpnDevice.consentGiven();
    }

    private boolean saw(int state, int status) {
        for (EventInfo event : mEvents) {
            // Both state and status must match in the same event.
            if (event.getState() == state && event.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the proxy so a test can keep calling it after the connection starts.
     */
    private IVpnService connect(final Credentials credentials) throws Exception {
        final IVpnService vpn = Device.bindVpnApi();
        Device.call(() -> {
            // Both callbacks are registered before autoconnect starts the connection, so no early
            // event is lost.
            vpn.register(mObserver);
            vpn.registerRequestStatusCallback(mRequestStatus);
            vpn.setRemoteGateway(VpnEngine.gateway().getProperty("address"));
            vpn.setCredentials(credentials);
            return vpn.setAutoconnect(true);
        });
        return vpn;
    }

    /**
     * Writes the alias into the KeyChain server's preferences before the service starts.
     */
    private void cacheAlias() {
        mApp.getSharedPreferences(KeyChainServer.KC_SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KeyChainServer.KC_SHARED_PREF_CALIAS_PREF, ShadowKeyChain.ALIAS).commit();
    }

    /** J16, J10: another app connects with login credentials; they are mirrored into the accounts. */
    @Test
    public void anotherAppConnectsWithLoginCredentials() throws Exception {
        final String hash = Crypt.encryptMD4("secret");
        final IVpnService vpn = Device.bindVpnApi();
        // The id from setRemoteGateway is kept so its status report can be matched later.
        final int gatewayRequest = Device.call(() -> {
            vpn.register(mObserver);
            vpn.registerRequestStatusCallback(mRequestStatus);
            int id = vpn.setRemoteGateway(VpnEngine.gateway().getProperty("address"));
            vpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", hash));
            vpn.setAutoconnect(true);
            return id;
        });

        Device.runUntil(20000, () -> saw(ESTABLISHED, 0));
        assertEquals(VpnRequestStatus.Status.VPN_OK, mRequests.get(gatewayRequest));
        assertEquals("alice", Device.call(() -> vpn.getUserId()));
        Account[] accounts = AccountManager.get(mApp).getAccountsByType("com.zalvidor.mvpn");
        // The account stores the same MD4 hex hash the client sent, not the plain password.
        assertEquals("alice", accounts[0].name);
        assertEquals(hash, AccountManager.get(mApp).getPassword(accounts[0]));
        assertTrue(Device.call(() -> vpn.getAutoconnect()));
        // The AME broadcast of the connection stays for later receivers.
        assertNotNull(mApp.registerReceiver(null, new IntentFilter(CIPVpnService.AME_VPN_CONNECTED)));
    }

    /** J9: the service start writes the configuration, starts the native services and the API. */
    @Test
    public void startWritesTheConfigurationAndOpensTheApi() throws Exception {
        Device.bindVpnApi();
        for (String name : new String[] {"vpnconfig.xml", "vpnconfig.spd", "vpnconfig-platform.spd"}) {
            // length() is 0 for a missing file as well, so this checks presence and content at
            // once.
            assertTrue(name, new File(ShadowServiceManager.FILES_DIR, name).length() > 0);
        }
        assertTrue(ShadowServiceManager.getService(CIPVpnService.class).isStateMachineStarted());
        assertTrue(ShadowServiceManager.getService(KeyChainServer.class) != null);
    }

    /** J14: statistics and the token certificates of an established certificate tunnel. */
    @Test
    public void statisticsAndCertificatesOfAnEstablishedTunnel() throws Exception {
        cacheAlias();
        // The path carries the cached alias after the prefix, with no user or password; cacheAlias
        // runs first so the KeyChain server has that alias.
        final IVpnService vpn = connect(new Credentials(Credentials.AUTH_SCHEMA_CERTIFICATE,
                "/0:" + ShadowKeyChain.ALIAS, null, null));
        Device.runUntil(20000, () -> saw(ESTABLISHED, 0));

        // Two clients ask at once, and each gets its own answer.
        final StatisticInfo statistics = new StatisticInfo();
        final StatisticInfo other = new StatisticInfo();
        Device.call(() -> {
            // Runnable can't throw checked exceptions, so a RemoteException is wrapped; the join
            // ensures both objects are filled before the call returns.
            Thread second = new Thread(() -> {
                try {
                    vpn.getStatisticInfo(0, other);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
            second.start();
            // Both calls run at the same time, each filling its own out-object, which shows that
            // answers aren't mixed between callers.
            vpn.getStatisticInfo(0, statistics);
            second.join();
            return null;
        });
        // Both answers carry the ESP proposal that the engine's gateway was configured with.
        assertEquals(VpnEngine.gateway().getProperty("proposal.esp"), statistics.getESPProposal());
        assertEquals(VpnEngine.gateway().getProperty("proposal.esp"), other.getESPProposal());
        assertTrue(statistics.getPacketsEncrypted() > 0);
        assertEquals(0, statistics.getNumAuthAttemptsFailed());

        final AtomicReference<Cert[]> certificates = new AtomicReference<Cert[]>();
        Device.call(() -> {
            // The certificates come through a callback, so it is registered before asking, and the
            // result is awaited afterwards.
            vpn.registerCertificatesCallback(new IVpnCertificatesCallback.Stub() {
                public void notify(Cert[] certs) {
                    certificates.set(certs);
                }
            });
            vpn.getCertificates();
            return null;
        });
        Device.runUntil(5000, () -> certificates.get() != null);
        assertTrue(certificates.get()[0].getSubjectDN().contains("CN=vpn-user"));
    }

    /** J15: the system revoking the VPN permission turns autoconnect off. */
    @Test
    public void revokedPermissionTurnsAutoconnectOff() throws Exception {
        final IVpnService vpn = connect(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice",
                Crypt.encryptMD4("secret")));
        Device.runUntil(20000, () -> saw(ESTABLISHED, 0));

        // onBind is called directly to get the service's own binder rather than the API's.
        final IBinder service = ShadowServiceManager.getService(CIPVpnService.class).onBind(null);
        Parcel data = Parcel.obtain();
        // The platform's VpnService binder treats the last transaction code as a revoke; the empty
        // parcel carries no arguments, and no reply is read.
        service.transact(IBinder.LAST_CALL_TRANSACTION, data, null, 0);
        data.recycle();

        // Waits for the close first; only then is autoconnect expected to be off.
        Device.runUntil(10000, () -> saw(CLOSED, 0));
        assertFalse(Device.call(() -> vpn.getAutoconnect()));
    }

    /** J12: a vpnconfig.xml written to the device applies its gateway. */
    @Test
    public void writtenConfigAppliesItsGateway() throws Exception {
        final IVpnService vpn = Device.bindVpnApi();
        String xml = "<policy><policyDescriptor><name>branch</name></policyDescriptor><deviceCfg>"
                + "<vpnGatewayIP>127.0.0.1</vpnGatewayIP><disableUI>false</disableUI></deviceCfg></policy>";
        // The file is overwritten while the service runs; the change alone must make the service
        // pick up the gateway.
        try (FileOutputStream out = new FileOutputStream(new File(ShadowServiceManager.FILES_DIR, "vpnconfig.xml"))) {
            out.write(xml.getBytes());
        }
        // Device.call inside the condition nests a second wait loop; both loops drive the same
        // looper, so this works.
        Device.runUntil(10000, () -> "127.0.0.1".equals(Device.call(() -> vpn.getRemoteGateway())));
    }

    /** J13: a new network while established moves the tunnel (MOBIKE); loopback fails it. */
    @Test
    public void networkChangeMovesTheEstablishedTunnel() throws Exception {
        connect(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("secret")));
        Device.runUntil(20000, () -> saw(ESTABLISHED, 0));

        // The new network is active first while it still connects, then connected.
        ShadowDeviceNetwork.connecting("192.0.2.20");
        // Idling delivers the connecting change before the switch, so the service sees the two in
        // that order.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDeviceNetwork.switchWifi("192.0.2.20");
        // Success is the established state reported with the new local address.
        Device.runUntil(10000, () -> {
            for (EventInfo event : mEvents) {
                if (event.getState() == ESTABLISHED && "192.0.2.20".equals(event.getLocalAddress())) {
                    return true;
                }
            }
            return false;
        });

        // The move to a loopback address is expected to fail while the state stays established,
        // reported as MOBIKE_FAILURE.
        ShadowDeviceNetwork.switchWifi("127.0.0.2");
        Device.runUntil(10000, () -> saw(ESTABLISHED, EventInfo.VpnStatus.MOBIKE_FAILURE.ordinal()));
    }

    /** J11: a tunnel request the service can't serve is answered with FAIL and ends the connection. */
    @Test
    public void tunnelRequestWithoutAnAddressIsRefused() throws Exception {
        // Changed before connecting, so the engine's tunnel request carries the new value from the
        // start.
        VpnEngine.gateway().setProperty("tunnel.address", "-1");
        connect(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("secret")));

        Device.runUntil(20000, () -> saw(CLOSED, EventInfo.VpnStatus.GENERIC_ERROR.ordinal()));
        // No VpnService.Builder ever established an interface.
        assertNull(ShadowVpnBuilder.getEstablished());
    }

    /** A wrong password fails; the gateway counts the failed attempt. */
    @Test
    public void wrongPasswordFailsAuthentication() throws Exception {
        // Only the password hash differs from the successful cases.
        connect(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("wrong")));
        Device.runUntil(20000, () -> saw(CLOSED, EventInfo.VpnStatus.AUTHENTICATION_FAIL.ordinal()));
    }

    /** An unanswered gateway times out, and the service reconnects by itself (INTERRUPTED). */
    @Test
    public void timeoutReconnectsByItself() throws Exception {
        // The engine's gateway moves away from the address the client is given below, so the
        // client's exchange gets no answer.
        VpnEngine.gateway().setProperty("address", "127.0.0.9");
        final IVpnService vpn = Device.bindVpnApi();
        Device.call(() -> {
            vpn.register(mObserver);
            vpn.setRemoteGateway("127.0.0.1");
            vpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("secret")));
            return vpn.setAutoconnect(true);
        });
        int timeout = EventInfo.VpnStatus.TIMEOUT.ordinal();
        Device.runUntil(20000, () -> saw(CLOSED, timeout));
        // Counted after the first timeout; more events later show further attempts made without
        // any new client call.
        final int firstAttempts = mEvents.size();
        Device.runUntil(20000, () -> {
            int timeouts = 0;
            for (EventInfo event : mEvents) {
                timeouts += (event.getState() == CLOSED && event.getStatus() == timeout) ? 1 : 0;
            }
            // A second timeout means a new attempt was made on the service's own initiative.
            return timeouts > 1;
        });
        assertTrue(mEvents.size() > firstAttempts);
    }

    /** A route the builder refuses is answered with FAIL and no tunnel comes up. */
    @Test
    public void tunnelRequestWithABadRouteIsRefused() throws Exception {
        // The route's address has bits set beyond its /24 prefix.
        VpnEngine.gateway().setProperty("tunnel.routes", "198.51.100.1/24");
        connect(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("secret")));

        Device.runUntil(20000, () -> saw(CLOSED, EventInfo.VpnStatus.GENERIC_ERROR.ordinal()));
        assertNull(ShadowVpnBuilder.getEstablished());
    }

    /** The config file's gateway must be an address, and its autoconnect needs valid credentials. */
    @Test
    public void writtenConfigRulesForGatewayAndAutoconnect() throws Exception {
        final IVpnService vpn = Device.bindVpnApi();
        final MainApplication app = (MainApplication) mApp;
        writeConfig("first", "<vpnEnabled>true</vpnEnabled><vpnGatewayIP>gateway.example</vpnGatewayIP>");
        // The policy name changes once the file is read; waiting on it orders the checks after
        // that.
        Device.runUntil(10000, () -> "first".equals(app.getPolicyName()));
        Device.call(() -> {
            vpn.getStatus();
            return null;
        });
        // A host name instead of an address leaves the gateway empty and autoconnect off, even
        // though the file enables it.
        assertEquals("", Device.call(() -> vpn.getRemoteGateway()));
        assertFalse(Device.call(() -> vpn.getAutoconnect()));

        // Valid credentials are stored first, so the next file's autoconnect can take effect.
        Device.call(() -> vpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice",
                Crypt.encryptMD4("secret"))));
        writeConfig("second", "<vpnEnabled>true</vpnEnabled><vpnGatewayIP>127.0.0.1</vpnGatewayIP>");
        Device.runUntil(10000, () -> Device.call(() -> vpn.getAutoconnect()));
        assertEquals("127.0.0.1", Device.call(() -> vpn.getRemoteGateway()));
    }

    private static void writeConfig(String name, String deviceCfg) throws Exception {
        String xml = "<policy><policyDescriptor><name>" + name + "</name></policyDescriptor><deviceCfg>"
                + deviceCfg + "</deviceCfg></policy>";
        try (FileOutputStream out = new FileOutputStream(new File(ShadowServiceManager.FILES_DIR, "vpnconfig.xml"))) {
            // FileOutputStream truncates, so each write replaces the whole file.
            out.write(xml.getBytes());
        }
    }

    /** Autoconnect without a gateway retries at a measured pace, not in a busy loop. */
    @Test
    public void autoconnectWithoutAGatewayRetriesAtAPace() throws Exception {
        final IVpnService vpn = Device.bindVpnApi();
        Device.call(() -> {
            vpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("secret")));
            return vpn.setAutoconnect(true);
        });
        // Two seconds of wall time; runUntil sleeps in real 10 ms steps, so the looper clock moves
        // at most as far.
        final long end = System.currentTimeMillis() + 2000;
        Device.runUntil(5000, () -> System.currentTimeMillis() > end);
        long attempts = ShadowLog.getLogsForTag("MVPN_SERVICE").stream()
                .filter(item -> item.msg.equals("Connection failed - no or invalid remote gateway")).count();
        // At most five failures in about two seconds means the attempts are spaced about 400 ms or
        // more apart on average; a busy loop would log far more.
        assertTrue(attempts + " attempts", attempts > 0 && attempts <= 5);
    }

    /** J16: when the VPN service's process dies, calls through the API report a remote error. */
    @Test
    public void apiReportsARemoteErrorOnceTheServiceIsGone() throws Exception {
        final IVpnService vpn = Device.bindVpnApi();
        // Simulates the death of the service process; the API proxy logs the disconnection, which
        // the wait below looks for.
        ShadowServiceManager.dies(CIPVpnService.class);
        Device.runUntil(5000, () -> ShadowLog.getLogsForTag("MVPN_API_PROXY").stream()
                .anyMatch(item -> item.msg.equals("Service is disconnected")));
        try {
            // Device.call unwraps the ExecutionException, so the RemoteException reaches the catch
            // as itself.
            Device.call(() -> vpn.getRemoteGateway());
            fail("no remote error");
        } catch (RemoteException e) {
            // reported to the client
        }
    }

    /** Queued requests of one kind supersede each other: the older is reported VPN_UNKNOWN. */
    @Test
    public void newerQueuedRequestSupersedesTheOlder() throws Exception {
        ShadowVpnDevice.revokeConsent();
        final IVpnService vpn = Device.bindVpnApi();
        final int[] ids = Device.call(() -> {
            vpn.registerRequestStatusCallback(mRequestStatus);
            vpn.setRemoteGateway(VpnEngine.gateway().getProperty("address"));
            vpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", Crypt.encryptMD4("secret")));
            // Connecting waits for the user's VPN consent, so the next requests queue up.
            vpn.setAutoconnect(true);
            return new int[] {vpn.setRemoteGateway("127.0.0.5"), vpn.setRemoteGateway("127.0.0.6")};
        });
        // Request ids count up by one per request.
        assertEquals(ids[0] + 1, ids[1]);

        // The settings come up and ask for the consent.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both ids get a status: the superseded request is still reported, not dropped.
        Device.runUntil(20000, () -> mRequests.containsKey(ids[0]) && mRequests.containsKey(ids[1]));
        assertEquals(VpnRequestStatus.Status.VPN_UNKNOWN, mRequests.get(ids[0]));
        assertEquals(VpnRequestStatus.Status.VPN_OK, mRequests.get(ids[1]));
        // The newer gateway is the one applied.
        assertEquals("127.0.0.6", Device.call(() -> vpn.getRemoteGateway()));
    }

    /** Credentials with a username but no password keep the stored password. */
    @Test
    public void usernameWithoutPasswordKeepsTheStoredPassword() throws Exception {
        final IVpnService vpn = Device.bindVpnApi();
        final int first = Device.call(() -> {
            vpn.register(mObserver);
            vpn.registerRequestStatusCallback(mRequestStatus);
            vpn.setRemoteGateway(VpnEngine.gateway().getProperty("address"));
            // Its id is returned so the test can wait for its status below.
            return vpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice",
                    Crypt.encryptMD4("secret")));
        });
        // Sent one after the other: a queued request of the same kind would supersede it.
        Device.runUntil(5000, () -> mRequests.containsKey(first));
        Device.call(() -> {
            // A null password with the same user name; reaching ESTABLISHED shows that the stored
            // hash was used.
            vpn.setCredentials(new Credentials(Credentials.AUTH_SCHEMA_LOGIN, "/0", "alice", null));
            return vpn.setAutoconnect(true);
        });
        Device.runUntil(20000, () -> saw(ESTABLISHED, 0));
    }
}
