package host;

import com.zalvidor.mvpn.service.VpnApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native VPN engine behind VpnApi's native methods: each one hands its
 * request to VpnEngine and answers with the engine's code (an ordinal of VpnRequestStatus.Status).
 */
@Implements(className = "com.zalvidor.mvpn.service.VpnApi", isInAndroidSdk = false)
public class ShadowVpnApi {

    @Implementation
    protected int nativeOpenAPI() {
        return VpnEngine.get().openApi();
    }

    @Implementation
    protected int nativeCloseAPI() {
        return VpnEngine.get().closeApi();
    }

    @Implementation
    protected int nativeSetStatusEvent(VpnApi.TunnelStatusEvent event) {
        return VpnEngine.get().setEvent(event, VpnApi.TunnelStatusEvent.class);
    }

    @Implementation
    protected int nativeSetStatusUpdateEvent(VpnApi.TunnelStatusUpdateEvent event) {
        return VpnEngine.get().setEvent(event, VpnApi.TunnelStatusUpdateEvent.class);
    }

    @Implementation
    protected int nativeSetStatisticsEvent(VpnApi.TunnelStatisticsEvent event) {
        return VpnEngine.get().setEvent(event, VpnApi.TunnelStatisticsEvent.class);
    }

    @Implementation
    protected int nativeSetCertificatesEvent(VpnApi.Pkcs11CertificatesEvent event) {
        return VpnEngine.get().setEvent(event, VpnApi.Pkcs11CertificatesEvent.class);
    }

    @Implementation
    protected int nativeInit() {
        return VpnEngine.get().init();
    }

    @Implementation
    protected int nativeSetRemoteGateway(String remoteGateway) {
        return VpnEngine.get().setRemoteGateway(remoteGateway);
    }

    @Implementation
    protected int nativeSetCredentials(int authMethod, String path, String user, String password, String newPassword) {
        return VpnEngine.get().setCredentials(authMethod, path, user, password, newPassword);
    }

    @Implementation
    protected int nativeSetLocalGateway(String localGateway, String connectionType) {
        return VpnEngine.get().setLocalGateway(localGateway, connectionType);
    }

    @Implementation
    protected int nativeUpdateLocalGateway(String localGateway, String connectionType) {
        return VpnEngine.get().updateLocalGateway(localGateway, connectionType);
    }

    @Implementation
    protected int nativeStart() {
        return VpnEngine.get().start();
    }

    @Implementation
    protected int nativeStop(boolean graceful) {
        return VpnEngine.get().stop(graceful);
    }

    @Implementation
    protected int nativeGetStatus() {
        return VpnEngine.get().getStatus();
    }

    @Implementation
    protected int nativeGetStatistics() {
        return VpnEngine.get().getStatistics();
    }

    @Implementation
    protected int nativeGetCertificates() {
        return VpnEngine.get().getCertificates();
    }
}
