package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in for the firmware's init on preloaded devices: setting persist.service.mvpn.enable to 1
 * starts the interceptor (its sshengine socket comes up), 0 stops it.
 */
@Implements(className = "android.os.SystemProperties", isInAndroidSdk = false)
public class ShadowFirmwareProperties extends ShadowSystemProperties {

    @Implementation
    protected static void native_set(String key, String value) {
        ShadowSystemProperties.native_set(key, value);
        if ("persist.service.mvpn.enable".equals(key)) {
            VpnEngine.get().setInterceptorRunning("1".equals(value));
        }
    }
}
