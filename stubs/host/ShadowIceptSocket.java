package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for IceptSocket's native close(int): closes that descriptor, one the engine sent. */
@Implements(className = "com.zalvidor.mvpn.service.IceptSocket", isInAndroidSdk = false)
public class ShadowIceptSocket {

    @Implementation
    protected void close(int fd) {
        VpnEngine.get().closeDescriptor(fd);
    }
}
