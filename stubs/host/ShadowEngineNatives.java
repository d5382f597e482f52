package host;

import com.zalvidor.mvpn.service.StartSecgocip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the vendor's native policy manager behind StartSecgocip.start_secgocip: it runs
 * VpnEngine's policy manager, which calls back into this StartSecgocip.
 */
@Implements(className = "com.zalvidor.mvpn.service.StartSecgocip", isInAndroidSdk = false)
public class ShadowEngineNatives {

    @RealObject
    private StartSecgocip mRealObject;

    @Implementation
    protected int start_secgocip() {
        return VpnEngine.get().runPolicyManager(mRealObject);
    }
}
