/*
 * API calls return a status code at once; work that changes or reports the tunnel runs queued on
 * one engine thread and reaches the app only through the events set with setEvent. Once its
 * sockets are up, runPolicyManager blocks until the API, having been opened, stays closed through
 * a one-second recheck. connect checks address, chain, authentication, socket protection and the
 * create_tun reply in that order, ending at the first failure with CLOSED and its status. Replies
 * from iceptcontrol are split into lines, each queued with the descriptors received since the
 * previous line.
 */
package host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.zalvidor.mvpn.api.Cert;
import com.zalvidor.mvpn.service.StartSecgocip;
import com.zalvidor.mvpn.service.VpnApi;

import org.bouncycastle.crypto.digests.MD4Digest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the vendor's native IPsec engine, its policy manager and interceptor, and the VPN
 * gateway (settings in stubs/engine/gateway.properties). It does the engine's work from its
 * callers: the policy manager listens on cipcontrol, sshengine and iceptcontrol; a connection
 * checks the gateway's chain through StartSecgocip's trust-store call-backs, authenticates the
 * client by a signature from KeyChainServer (certificate) or by the MD4 password hash (EAP), has
 * the app protect its socket and build the tunnel over iceptcontrol, and reports every change
 * later from the engine's own thread through the registered events.
 */
public final class VpnEngine {

    // Ordinals of VpnRequestStatus.Status, EventInfo.VpnState and EventInfo.VpnStatus.
    static final int VPN_OK = 1, VPN_E_CONFIG = 2, VPN_E_INIT = 5, VPN_E_WRONGPARAM = 6;
    static final int ESTABLISHED = 0, IN_PROGRESS = 1, CLOSED = 2, CLOSING = 3;
    static final int OK = 0, TIMEOUT = 1, AUTHENTICATION_FAIL = 2, GENERIC_ERROR = 4, MOBIKE_FAILURE = 5,
            EAP_NEW_PASSWORD_REQUIRED = 6;

    /** How long a start towards an address the gateway does not serve retries before TIMEOUT. */
    static final long RETRY_PERIOD_MILLIS = 1500;

    /** How long the engine takes to gather its counters. */
    static final long STATISTICS_MILLIS = 100;

    private static VpnEngine sEngine = new VpnEngine();

    private final Properties mGateway = new Properties();
    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "VpnEngine"));
    private final Map<Integer, Closeable> mDescriptors = new HashMap<Integer, Closeable>();
    private final BlockingQueue<Object[]> mReplies = new LinkedBlockingQueue<Object[]>();

    private StartSecgocip mCallbacks;
    private boolean mPolicyManagerRunning;
    private boolean mApiOpen;
    private boolean mApiWasOpened;
    private LocalSocket mInterceptor;

    private VpnApi.TunnelStatusEvent mStatusEvent;
    private VpnApi.TunnelStatusUpdateEvent mStatusUpdateEvent;
    private VpnApi.TunnelStatisticsEvent mStatisticsEvent;
    private VpnApi.Pkcs11CertificatesEvent mCertificatesEvent;

    private String mRemoteGateway;
    private int mAuthMethod;
    private String mPath;
    private String mUser;
    private String mPassword;
    private String mNewPassword;
    private String mLocalGateway;
    private String mConnectionType;

    private int mState = CLOSED;
    private int mStatus = OK;
    private String mClientDn;
    private byte[] mRootCa;
    private FileDescriptor mTunnel;
    private int mSent;
    private int mReceived;
    private int mFailedAuthentications;

    private VpnEngine() {
        try (InputStream in = new FileInputStream("stubs/engine/gateway.properties")) {
            mGateway.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new boot: the engine of the previous run is gone. */
    static synchronized void reset() {
        sEngine.mThread.shutdownNow();
        sEngine = new VpnEngine();
    }

    static synchronized VpnEngine get() {
        return sEngine;
    }

    /** The gateway's settings, which a run may change before connecting. */
    public static Properties gateway() {
        return get().mGateway;
    }

    /** The tunnel descriptor the app handed over, or null when no tunnel is up. */
    public static FileDescriptor tunnel() {
        return get().mTunnel;
    }

    // ---------------------------------------------------------------------------------------
    // Policy manager (StartSecgocip.start_secgocip)

    int runPolicyManager(StartSecgocip callbacks) {
        // Running before its sockets come up, so whoever sees them can open the API.
        boolean wasRunning;
        synchronized (this) {
            wasRunning = mPolicyManagerRunning;
            mCallbacks = callbacks;
            mPolicyManagerRunning = true;
        }
        LocalServerSocket[] servers = new LocalServerSocket[3];
        try {
            servers[0] = new LocalServerSocket("cipcontrol");
            servers[2] = new LocalServerSocket("iceptcontrol");
        } catch (IOException e) {
            closeAll(servers);
            synchronized (this) {
                // A policy manager already running keeps its sockets.
                mPolicyManagerRunning = wasRunning;
            }
            return -1;
        }
        try {
            servers[1] = new LocalServerSocket("sshengine");
        } catch (IOException e) {
            // The firmware's interceptor already serves it (preloaded devices).
        }
        acceptProbes(servers[0]);
        if (servers[1] != null) {
            acceptProbes(servers[1]);
        }
        acceptInterceptor(servers[2]);
        try {
            synchronized (this) {
                // Runs until the API, once opened, is closed and not opened again.
                do {
                    wait();
                } while (!mApiWasOpened || mApiOpen || !apiClosedForGood());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                mPolicyManagerRunning = false;
            }
            closeAll(servers);
        }
        return 0;
    }

    private LocalServerSocket mFirmwareInterceptor;

    /** The firmware's init starts or stops the interceptor, whose socket is sshengine. */
    synchronized void setInterceptorRunning(boolean running) {
        try {
            if (running && mFirmwareInterceptor == null) {
                mFirmwareInterceptor = new LocalServerSocket("sshengine");
                acceptProbes(mFirmwareInterceptor);
            } else if (!running && mFirmwareInterceptor != null) {
                mFirmwareInterceptor.close();
                mFirmwareInterceptor = null;
            }
        } catch (IOException e) {
            // the socket is in use or already closed
        }
    }

    /** With the Cryptr provider in the platform SPD, the PKCS#11 side is the user's token. */
    private boolean tokenMode() {
        try {
            File platform = new File(ShadowServiceManager.FILES_DIR, "vpnconfig-platform.spd");
            return new String(java.nio.file.Files.readAllBytes(platform.toPath())).contains("libspgpkcs11.so");
        } catch (IOException e) {
            return false;
        }
    }

    /** The token's key and certificate (the stand-in token holds the user's credential store). */
    private static KeyStore token() throws Exception {
        KeyStore token = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(HostSecurity.KEYCHAIN_DIR, "client.p12"))) {
            token.load(in, "device".toCharArray());
        }
        return token;
    }

    private static int certId(X509Certificate cert) throws Exception {
        byte[] keyId = MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
        // Little-endian over the first four bytes, as Cert reads an id.
        return (keyId[0] & 0xff) | (keyId[1] & 0xff) << 8 | (keyId[2] & 0xff) << 16 | (keyId[3] & 0xff) << 24;
    }

    private boolean apiClosedForGood() throws InterruptedException {
        wait(1000);
        return !mApiOpen;
    }

    private static void closeAll(LocalServerSocket[] servers) {
        for (LocalServerSocket server : servers) {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    /** cipcontrol and sshengine: the service only checks that they are up. */
    private void acceptProbes(final LocalServerSocket server) {
        daemon(() -> {
            try {
                while (true) {
                    server.accept().close();
                }
            } catch (IOException e) {
                // server closed
            }
        });
    }

    /** iceptcontrol: the app connects, answers tunnel requests and takes protect requests. */
    private void acceptInterceptor(final LocalServerSocket server) {
        daemon(() -> {
            try {
                while (true) {
                    final LocalSocket socket = server.accept();
                    synchronized (VpnEngine.this) {
                        mInterceptor = socket;
                    }
                    daemon(() -> readReplies(socket));
                }
            } catch (IOException e) {
                // server closed
            }
        });
    }

    private void readReplies(LocalSocket socket) {
        StringBuilder line = new StringBuilder();
        FileDescriptor[] fds = null;
        byte[] buffer = new byte[256];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                FileDescriptor[] received = socket.getAncillaryFileDescriptors();
                if (received != null) {
                    fds = received;
                }
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == '\n') {
                        mReplies.add(new Object[] {line.toString(), fds});
                        line.setLength(0);
                        fds = null;
                    } else {
                        line.append((char) buffer[i]);
                    }
                }
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "VpnEngine-io");
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------------------------------
    // API (VpnApi natives); codes are ordinals of VpnRequestStatus.Status

    synchronized int openApi() {
        if (!mPolicyManagerRunning) {
            return VPN_E_INIT;
        }
        mApiOpen = true;
        mApiWasOpened = true;
        notifyAll();
        return VPN_OK;
    }

    synchronized int closeApi() {
        mApiOpen = false;
        notifyAll();
        return VPN_OK;
    }

    synchronized int setEvent(Object event, Class<?> type) {
        if (type == VpnApi.TunnelStatusEvent.class) {
            mStatusEvent = (VpnApi.TunnelStatusEvent) event;
        } else if (type == VpnApi.TunnelStatusUpdateEvent.class) {
            mStatusUpdateEvent = (VpnApi.TunnelStatusUpdateEvent) event;
        } else if (type == VpnApi.TunnelStatisticsEvent.class) {
            mStatisticsEvent = (VpnApi.TunnelStatisticsEvent) event;
        } else {
            mCertificatesEvent = (VpnApi.Pkcs11CertificatesEvent) event;
        }
        return mApiOpen ? VPN_OK : VPN_E_INIT;
    }

    /** Reads the SPD configuration the service generated. */
    synchronized int init() {
        for (String name : new String[] {"vpnconfig.spd", "vpnconfig-platform.spd"}) {
            File file = new File(ShadowServiceManager.FILES_DIR, name);
            if (!file.isFile() || file.length() == 0) {
                return VPN_E_CONFIG;
            }
        }
        return mApiOpen ? VPN_OK : VPN_E_INIT;
    }

    synchronized int setRemoteGateway(String address) {
        if (address == null || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return VPN_E_WRONGPARAM;
        }
        mRemoteGateway = address;
        return VPN_OK;
    }

    synchronized int setCredentials(int authMethod, String path, String user, String password, String newPassword) {
        mAuthMethod = authMethod;
        mPath = path;
        mUser = user;
        mPassword = password;
        mNewPassword = newPassword;
        return VPN_OK;
    }

    synchronized int setLocalGateway(String address, String connectionType) {
        mLocalGateway = address;
        mConnectionType = connectionType;
        return VPN_OK;
    }

    synchronized int start() {
        if (!mApiOpen) {
            return VPN_E_INIT;
        }
        if (mRemoteGateway == null) {
            return VPN_E_CONFIG;
        }
        mThread.execute(this::connect);
        return VPN_OK;
    }

    synchronized int stop(final boolean graceful) {
        mThread.execute(() -> {
            if (mState != CLOSED) {
                if (graceful) {
                    update(CLOSING, OK);
                }
                sendToInterceptor("close_tun\n", null);
                mTunnel = null;
            }
            update(CLOSED, OK);
        });
        return VPN_OK;
    }

    synchronized int updateLocalGateway(final String address, final String connectionType) {
        mThread.execute(() -> {
            if (mState != ESTABLISHED) {
                return;
            }
            if (address == null || address.isEmpty() || address.startsWith("127.") || address.equals("0.0.0.0")) {
                update(ESTABLISHED, MOBIKE_FAILURE);
            } else {
                mLocalGateway = address;
                mConnectionType = connectionType;
                update(ESTABLISHED, OK);
            }
        });
        return VPN_OK;
    }

    synchronized int getStatus() {
        mThread.execute(() -> {
            VpnApi.TunnelStatusEvent event = mStatusEvent;
            if (event != null) {
                event.callback(1, mState, mStatus, mLocalGateway, mRemoteGateway);
            }
        });
        return mApiOpen ? VPN_OK : VPN_E_INIT;
    }

    synchronized int getStatistics() {
        mThread.execute(() -> {
            // Gathering the counters takes the engine a moment.
            sleep(STATISTICS_MILLIS);
            VpnApi.TunnelStatisticsEvent event = mStatisticsEvent;
            if (event != null) {
                event.callback(mSent, mReceived, mGateway.getProperty("proposal.ike"),
                        mGateway.getProperty("proposal.esp"), mFailedAuthentications, gatewayFingerprint());
            }
        });
        return mApiOpen ? VPN_OK : VPN_E_INIT;
    }

    synchronized int getCertificates() {
        mThread.execute(() -> {
            VpnApi.Pkcs11CertificatesEvent event = mCertificatesEvent;
            if (event != null) {
                event.callback(findCertificates());
            }
        });
        return mApiOpen ? VPN_OK : VPN_E_INIT;
    }

    /** IceptSocket.close: the app closes its copy of a descriptor the engine sent. */
    synchronized void closeDescriptor(int fd) {
        Closeable closeable = mDescriptors.remove(fd);
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // The connection, on the engine's thread

    private void update(int state, int status) {
        mState = state;
        mStatus = status;
        VpnApi.TunnelStatusUpdateEvent event = mStatusUpdateEvent;
        if (event != null) {
            event.callback(1, state, status, mLocalGateway, mRemoteGateway,
                    state == ESTABLISHED ? mClientDn : null, state == ESTABLISHED ? mRootCa : null);
        }
    }

    private void connect() {
        update(IN_PROGRESS, OK);
        if (!mRemoteGateway.equals(mGateway.getProperty("address"))) {
            sleep(RETRY_PERIOD_MILLIS);
            update(CLOSED, TIMEOUT);
            return;
        }
        mRootCa = checkGatewayChain();
        if (mRootCa == null) {
            update(CLOSED, GENERIC_ERROR);
            return;
        }
        int auth = authenticate();
        if (auth != OK) {
            update(CLOSED, auth);
            return;
        }
        protectEngineSocket();
        String reply = requestTunnel();
        if (reply == null || !reply.equals("create_tun: OK") || mTunnel == null) {
            update(CLOSED, GENERIC_ERROR);
            return;
        }
        update(ESTABLISHED, OK);
    }

    private byte[] checkGatewayChain() {
        StartSecgocip callbacks = mCallbacks;
        X509Certificate chain = HostSecurity.loadCertificate(mGateway.getProperty("chain"));
        try {
            byte[] caIds = callbacks.queryCAIDs(new ArrayList<byte[]>());
            if (caIds == null || caIds.length == 0) {
                return null;
            }
            ArrayList<byte[]> certificates = new ArrayList<byte[]>();
            certificates.add(chain.getEncoded());
            mSent++;
            mReceived++;
            return callbacks.buildChainAndGetRootCA(certificates, "", new ArrayList<byte[]>());
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns OK, AUTHENTICATION_FAIL or EAP_NEW_PASSWORD_REQUIRED. */
    private int authenticate() {
        if (mAuthMethod == 2 && mPath != null && mPath.startsWith("/0:") && tokenMode()) {
            try {
                KeyStore token = token();
                X509Certificate cert = (X509Certificate) token.getCertificate(ShadowKeyChain.ALIAS);
                if (mPath.equals("/0:" + certId(cert))) {
                    byte[] challenge = new byte[32];
                    new SecureRandom().nextBytes(challenge);
                    Signature signer = Signature.getInstance("NONEwithRSA");
                    signer.initSign((java.security.PrivateKey) token.getKey(ShadowKeyChain.ALIAS, "device".toCharArray()));
                    signer.update(challenge);
                    Signature verifier = Signature.getInstance("NONEwithRSA");
                    verifier.initVerify(cert.getPublicKey());
                    verifier.update(challenge);
                    if (verifier.verify(signer.sign())) {
                        mClientDn = cert.getSubjectDN().getName();
                        return OK;
                    }
                }
            } catch (Exception e) {
                // a token that can't sign fails the authentication
            }
        } else if (mAuthMethod == 2 && mPath != null && mPath.startsWith("/0:")) {
            String alias = mPath.substring(3);
            try {
                byte[] challenge = new byte[32];
                new SecureRandom().nextBytes(challenge);
                byte[] signature = askKeyChain("s:" + alias + "\n" + challenge.length + ":", challenge);
                byte[] der = askKeyChain("c:" + alias + "\n0\n", null);
                if (signature != null && der != null) {
                    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(der));
                    Signature verifier = Signature.getInstance("NONEwithRSA");
                    verifier.initVerify(cert.getPublicKey());
                    verifier.update(challenge);
                    if (verifier.verify(signature)) {
                        mClientDn = cert.getSubjectDN().getName();
                        return OK;
                    }
                }
            } catch (Exception e) {
                // a failed signature check fails the authentication
            }
        } else if (mAuthMethod == 4 && mUser != null) {
            Map<String, String> users = users();
            String password = users.get(mUser);
            if (password != null && md4Hex(password).equalsIgnoreCase(String.valueOf(mPassword))) {
                if (isExpired(mUser)) {
                    if (mNewPassword == null) {
                        return EAP_NEW_PASSWORD_REQUIRED;
                    }
                    users.put(mUser, mNewPassword);
                    setUsers(users);
                    mGateway.setProperty("expired", mGateway.getProperty("expired", "").replace(mUser, ""));
                }
                mClientDn = mUser;
                return OK;
            }
        }
        mFailedAuthentications++;
        return AUTHENTICATION_FAIL;
    }

    private Map<String, String> users() {
        Map<String, String> users = new HashMap<String, String>();
        for (String entry : mGateway.getProperty("users", "").split(",")) {
            String[] pair = entry.split(":", 2);
            if (pair.length == 2) {
                users.put(pair[0], pair[1]);
            }
        }
        return users;
    }

    private void setUsers(Map<String, String> users) {
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, String> entry : users.entrySet()) {
            value.append(value.length() == 0 ? "" : ",").append(entry.getKey()).append(':').append(entry.getValue());
        }
        mGateway.setProperty("users", value.toString());
    }

    private boolean isExpired(String user) {
        for (String name : mGateway.getProperty("expired", "").split(",")) {
            if (name.equals(user)) {
                return true;
            }
        }
        return false;
    }

    static String md4Hex(String text) {
        byte[] digest = md4(text.getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static byte[] md4(byte[] input) {
        MD4Digest md4 = new MD4Digest();
        md4.update(input, 0, input.length);
        byte[] out = new byte[md4.getDigestSize()];
        md4.doFinal(out, 0);
        return out;
    }

    /** Asks KeyChainServer on kcs_server; returns the answer's bytes, or null for its "!". */
    private byte[] askKeyChain(String command, byte[] data) throws IOException {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress("kcs_server"));
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(command.getBytes());
            if (data != null) {
                request.write(data);
            }
            out.write(request.toByteArray());
            mSent++;
            InputStream in = socket.getInputStream();
            StringBuilder length = new StringBuilder();
            int c;
            while ((c = in.read()) != ':') {
                if (c == -1 || (c == '!' && length.length() == 0)) {
                    return null;
                }
                length.append((char) c);
            }
            byte[] answer = new byte[Integer.parseInt(length.toString())];
            int read = 0;
            while (read < answer.length) {
                int n = in.read(answer, read, answer.length - read);
                if (n == -1) {
                    return null;
                }
                read += n;
            }
            mReceived++;
            return answer;
        } finally {
            socket.close();
        }
    }

    private void protectEngineSocket() {
        try {
            FileInputStream socket = new FileInputStream("/dev/null");
            FileDescriptor fd = socket.getFD();
            synchronized (this) {
                mDescriptors.put(descriptorNumber(fd), socket);
            }
            sendToInterceptor("protect_sock\n", new FileDescriptor[] {fd});
        } catch (IOException e) {
            // no socket to protect
        }
    }

    private String requestTunnel() {
        mReplies.clear();
        String request = String.format("create_tun: %s %s %s %s\n", mGateway.getProperty("tunnel.address"),
                mGateway.getProperty("tunnel.netmask"), mGateway.getProperty("tunnel.mtu"),
                mGateway.getProperty("tunnel.routes"));
        if (!sendToInterceptor(request, null)) {
            return null;
        }
        try {
            while (true) {
                Object[] reply = mReplies.poll(10, TimeUnit.SECONDS);
                if (reply == null) {
                    return null;
                }
                String line = (String) reply[0];
                if (line.startsWith("create_tun:")) {
                    FileDescriptor[] fds = (FileDescriptor[]) reply[1];
                    mTunnel = (fds != null && fds.length > 0) ? fds[0] : null;
                    mReceived++;
                    return line;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private boolean sendToInterceptor(String command, FileDescriptor[] fds) {
        LocalSocket interceptor;
        synchronized (this) {
            // The app connects to iceptcontrol by itself; the engine waits for it a while.
            long end = System.currentTimeMillis() + 10000;
            while (mInterceptor == null && System.currentTimeMillis() < end) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            interceptor = mInterceptor;
        }
        if (interceptor == null) {
            return false;
        }
        try {
            synchronized (interceptor) {
                interceptor.setFileDescriptorsForSend(fds);
                interceptor.getOutputStream().write(command.getBytes());
                interceptor.setFileDescriptorsForSend(null);
            }
            mSent++;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int descriptorNumber(FileDescriptor fd) {
        try {
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            return (Integer) getInt.invoke(fd);
        } catch (Exception e) {
            return -1;
        }
    }

    private String gatewayFingerprint() {
        try {
            byte[] der = HostSecurity.loadCertificate(mGateway.getProperty("chain")).getEncoded();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(der)) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The certificates the PKCS#11 side finds through KeyChainServer, built as native code would. */
    private Cert[] findCertificates() {
        try {
            if (tokenMode()) {
                X509Certificate cert = (X509Certificate) token().getCertificate(ShadowKeyChain.ALIAS);
                return new Cert[] {newCert(cert)};
            }
            byte[] alias = askKeyChain("a:\n", null);
            if (alias == null) {
                return new Cert[0];
            }
            byte[] der = askKeyChain("c:" + new String(alias) + "\n0\n", null);
            if (der == null) {
                return new Cert[0];
            }
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            return new Cert[] {newCert(cert)};
        } catch (Exception e) {
            return new Cert[0];
        }
    }

    /** A Cert with the key id and subject, built by reflection as native code would. */
    private static Cert newCert(X509Certificate cert) throws Exception {
        byte[] keyId = MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
        Constructor<Cert> constructor = Cert.class.getDeclaredConstructor(byte[].class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(keyId, cert.getSubjectDN().getName());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
