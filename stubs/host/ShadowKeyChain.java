package host;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the device's KeyChain: the user's credential store is stubs/keychain/client.p12 (one
 * RSA client key and certificate issued by the stand-in CA, alias "vpn-user"). The chooser, a
 * system activity, pauses the activity that opened it, answers its callback off the main thread
 * with the run's choice (the store's alias unless a run chose otherwise, null for cancel), then
 * lets that activity resume. As on Android, the blocking calls refuse the main thread.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

    public static final String ALIAS = "vpn-user";

    private static final char[] PASSWORD = "device".toCharArray();

    private static String sChoice = ALIAS;

    /** What the user picks in the next certificate chooser; null cancels it. */
    public static void setChoice(String alias) {
        sChoice = alias;
    }

    public static void reset() {
        sChoice = ALIAS;
    }

    private static KeyStore store() throws KeyChainException {
        try (InputStream in = new FileInputStream(new File(HostSecurity.KEYCHAIN_DIR, "client.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            return ks;
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }

    private static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias)
            throws KeyChainException, InterruptedException {
        checkNotMainThread();
        try {
            Certificate[] chain = store().getCertificateChain(alias);
            if (chain == null) {
                return null;
            }
            X509Certificate[] result = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                result[i] = (X509Certificate) chain[i];
            }
            return result;
        } catch (java.security.KeyStoreException e) {
            throw new KeyChainException(e);
        }
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias)
            throws KeyChainException, InterruptedException {
        checkNotMainThread();
        try {
            // The key comes out of a PKCS12 file as a plain software key, while a device's
            // KeyChain returns a key backed by Android's keystore.
            return (PrivateKey) store().getKey(alias, PASSWORD);
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }

    @Implementation
    protected static void choosePrivateKeyAlias(final Activity activity, final KeyChainAliasCallback response,
            String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
        // keyTypes, issuers, host, port and the suggested alias are all ignored here, while
        // Android's chooser uses them to filter and preselect the keys it offers.
        final String choice = sChoice;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                final boolean paused = ShadowDeviceInstrumentation.pauseForSystemActivity(activity);
                new Thread(new Runnable() {
                    public void run() {
                        response.alias(choice);
                        if (paused) {
                            main.post(new Runnable() {
                                public void run() {
                                    InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
                                }
                            });
                        }
                    }
                }, "KeyChainChooser").start();
            }
        });
    }
}
