package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the vendor's native crypto library behind Crypt.md4: real MD4 (BouncyCastle). */
@Implements(className = "com.zalvidor.mvpn.common.Crypt", isInAndroidSdk = false)
public class ShadowCrypt {

    @Implementation
    protected static byte[] md4(byte[] input) {
        return VpnEngine.md4(input);
    }
}
