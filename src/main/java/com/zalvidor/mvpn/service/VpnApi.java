/*
 * VpnApi is a process-wide singleton that wraps the engine's native entry points. loadLibraries
 * must run before any other method; otherwise a native call throws UnsatisfiedLinkError. Every
 * native call returns an int, which toStatus maps to a Status. The setup and tunnel calls go
 * through checked, which turns VPN_E_FATAL into an exception. openAPI, closeAPI, stop and the get
 * requests use toStatus only, so they never throw. The set*Event methods hand Java listener
 * objects to the engine, and the clear*Event methods pass null to the same native setter.
 */
package com.zalvidor.mvpn.service;

import android.util.Log;

import com.zalvidor.mvpn.api.Cert;
import com.zalvidor.mvpn.api.VpnRequestStatus.Status;

/**
 * JNI bridge to the vendor's VPN engine. The engine answers every request with a code that is an
 * ordinal of {@link Status}, and reports tunnel changes later, from its own thread, through the
 * registered events. VPN_E_FATAL means the engine can't go on: the calls whose callers handle it
 * throw {@link VpnApiUnrecoverableErrorException} then.
 */
public class VpnApi {
    private static final String TAG = "MVPN_SERVICE";

    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static VpnApi sInstance;

    /**
     * Status of a tunnel, as answered to getStatus. state and status are ordinals of
     * EventInfo.VpnState and EventInfo.VpnStatus.
     */
    public interface TunnelStatusEvent {
        void callback(int id, int state, int status, String type, String details);
    }

    /**
     * Change of a tunnel's state. On ESTABLISHED certDN names the authenticated client and rootCert
     * is the DER encoding of the gateway's root CA.
     */
    public interface TunnelStatusUpdateEvent {
        void callback(int id, int state, int status, String type, String details, String certDN,
                byte[] rootCert);
    }

    /**
     * Counters and proposals of the tunnel, as answered to getStatistics.
     */
    public interface TunnelStatisticsEvent {
        void callback(int packetsEncrypted, int packetsDecrypted, String IKEProposal,
                String ESPProposal, int numAuthAttemptsFailed, String authKey);
    }

    /**
     * Certificates found by the engine's PKCS#11 module, as answered to getCertificates.
     */
    public interface Pkcs11CertificatesEvent {
        void callback(Cert[] certs);
    }

    /**
     * The engine has reported a fatal error; the API has to be opened again before further use.
     */
    public static class VpnApiUnrecoverableErrorException extends Exception {
        private static final long serialVersionUID = 1L;

        public VpnApiUnrecoverableErrorException(String call) {
            super("Unrecoverable engine error in " + call);
        }
    }

    private VpnApi() {
    }

    public static synchronized VpnApi getInstance() {
        if (sInstance == null) {
            sInstance = new VpnApi();
        }
        return sInstance;
    }

    /**
     * Call this once before any other method; repeated calls are harmless.
     */
    public void loadLibraries() {
        // Loading a library twice does nothing.
        System.loadLibrary("vpnapi");
        System.loadLibrary("jnivpnapi");
        Log.i(TAG, "VpnApi.loadLibraries()");
    }

    /**
     * Maps an engine code to its Status; a code outside the enum reads as VPN_UNKNOWN.
     */
    private static Status toStatus(int code) {
        // values() returns a fresh array on every call. Code 0 gives the first constant declared
        // in Status; a negative code, or one equal to or above the number of constants, gives
        // VPN_UNKNOWN.
        Status[] values = Status.values();
        return (code >= 0 && code < values.length) ? values[code] : Status.VPN_UNKNOWN;
    }

    /**
     * The call name only labels the exception message. Any status other than VPN_E_FATAL is
     * returned unchanged for the caller to judge.
     */
    private static Status checked(String call, int code) throws VpnApiUnrecoverableErrorException {
        Status status = toStatus(code);
        if (status == Status.VPN_E_FATAL) {
            throw new VpnApiUnrecoverableErrorException(call);
        }
        return status;
    }

    public boolean openAPI() {
        // Every status other than VPN_OK, including VPN_E_FATAL, comes back as false without an
        // exception.
        return toStatus(nativeOpenAPI()) == Status.VPN_OK;
    }

    public boolean closeAPI() {
        return toStatus(nativeCloseAPI()) == Status.VPN_OK;
    }

    public boolean setStatusEvent(TunnelStatusEvent event) throws VpnApiUnrecoverableErrorException {
        // True only for VPN_OK. A fatal code throws, and any other code returns false.
        return checked("setStatusEvent", nativeSetStatusEvent(event)) == Status.VPN_OK;
    }

    public boolean clearStatusEvent() throws VpnApiUnrecoverableErrorException {
        // Clearing reuses the native setter with a null listener rather than a separate native
        // entry.
        return checked("clearStatusEvent", nativeSetStatusEvent(null)) == Status.VPN_OK;
    }

    public boolean setStatusUpdateEvent(TunnelStatusUpdateEvent event)
            throws VpnApiUnrecoverableErrorException {
        return checked("setStatusUpdateEvent", nativeSetStatusUpdateEvent(event)) == Status.VPN_OK;
    }

    public boolean clearStatusUpdateEvent() throws VpnApiUnrecoverableErrorException {
        return checked("clearStatusUpdateEvent", nativeSetStatusUpdateEvent(null)) == Status.VPN_OK;
    }

    public boolean setStatisticsEvent(TunnelStatisticsEvent event)
            throws VpnApiUnrecoverableErrorException {
        return checked("setStatisticsEvent", nativeSetStatisticsEvent(event)) == Status.VPN_OK;
    }

    public boolean clearStatisticsEvent() throws VpnApiUnrecoverableErrorException {
        return checked("clearStatisticsEvent", nativeSetStatisticsEvent(null)) == Status.VPN_OK;
    }

    public boolean setCertificatesEvent(Pkcs11CertificatesEvent event)
            throws VpnApiUnrecoverableErrorException {
        return checked("setCertificatesEvent", nativeSetCertificatesEvent(event)) == Status.VPN_OK;
    }

    public boolean clearCertificatesEvent() throws VpnApiUnrecoverableErrorException {
        return checked("clearCertificatesEvent", nativeSetCertificatesEvent(null)) == Status.VPN_OK;
    }

    /**
     * Makes the engine read the SPD configuration the service generated.
     */
    public Status init() throws VpnApiUnrecoverableErrorException {
        // Returns the full Status, not a boolean, so callers can tell one non-fatal failure from
        // another.
        return checked("init", nativeInit());
    }

    public Status setRemoteGateway(String remoteGateway) throws VpnApiUnrecoverableErrorException {
        return checked("setRemoteGateway", nativeSetRemoteGateway(remoteGateway));
    }

    /**
     * authMethod 2 authenticates with the certificate at path ("/0:alias"), 4 with user and
     * password; newPassword, when given, replaces an expired password.
     */
    public Status setCredentials(int authMethod, String path, String user, String password,
            String newPassword) throws VpnApiUnrecoverableErrorException {
        // All five strings go to the engine as given; which ones matter depends on authMethod.
        return checked("setCredentials",
                nativeSetCredentials(authMethod, path, user, password, newPassword));
    }

    public Status setLocalGateway(String localGateway, String connectionType)
            throws VpnApiUnrecoverableErrorException {
        return checked("setLocalGateway", nativeSetLocalGateway(localGateway, connectionType));
    }

    /**
     * MOBIKE: moves an established tunnel to a new local address.
     */
    public Status updateLocalGateway(String localGateway, String connectionType)
            throws VpnApiUnrecoverableErrorException {
        return checked("updateLocalGateway", nativeUpdateLocalGateway(localGateway, connectionType));
    }

    public Status start() throws VpnApiUnrecoverableErrorException {
        return checked("start", nativeStart());
    }

    public Status stop(boolean graceful) {
        // stop does not go through checked, so VPN_E_FATAL comes back as a value and never throws.
        return toStatus(nativeStop(graceful));
    }

    /**
     * True only means the engine accepted the request with VPN_OK. The status itself arrives later
     * through the registered TunnelStatusEvent.
     */
    public boolean getStatus() {
        return toStatus(nativeGetStatus()) == Status.VPN_OK;
    }

    public boolean getStatistics() {
        return toStatus(nativeGetStatistics()) == Status.VPN_OK;
    }

    public boolean getCertificates() {
        return toStatus(nativeGetCertificates()) == Status.VPN_OK;
    }

    /**
     * Each native method returns a raw engine code that is meant to be mapped through toStatus.
     */
    private native int nativeOpenAPI();

    private native int nativeCloseAPI();

    private native int nativeSetStatusEvent(TunnelStatusEvent event);

    private native int nativeSetStatusUpdateEvent(TunnelStatusUpdateEvent event);

    private native int nativeSetStatisticsEvent(TunnelStatisticsEvent event);

    private native int nativeSetCertificatesEvent(Pkcs11CertificatesEvent event);

    private native int nativeInit();

    private native int nativeSetRemoteGateway(String remoteGateway);

    private native int nativeSetCredentials(int authMethod, String path, String user,
            String password, String newPassword);

    private native int nativeSetLocalGateway(String localGateway, String connectionType);

    private native int nativeUpdateLocalGateway(String localGateway, String connectionType);

    private native int nativeStart();

    private native int nativeStop(boolean graceful);

    private native int nativeGetStatus();

    private native int nativeGetStatistics();

    private native int nativeGetCertificates();
}
