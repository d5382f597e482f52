package host;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the device's security providers: the "AndroidCAStore" key store, holding the
 * trusted stand-in CA of stubs/keychain/ca.pem, and the "BC" provider (BouncyCastle) that Android
 * ships. Installed once per JVM.
 */
public final class HostSecurity {

    public static final File KEYCHAIN_DIR = new File("stubs/keychain");

    private HostSecurity() {
    }

    public static synchronized void install() {
        if (Security.getProvider("BC") == null) {
            // Android's own "BC" provider is a trimmed BouncyCastle, while the full provider
            // registered here also offers algorithms the device lacks.
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider("HostCAStore") == null) {
            Provider provider = new Provider("HostCAStore", "1.0", "Device CA store") {
                private static final long serialVersionUID = 1L;
            };
            provider.put("KeyStore.AndroidCAStore", CaStore.class.getName());
            Security.addProvider(provider);
        }
    }

    public static X509Certificate loadCertificate(String file) {
        try (InputStream in = new FileInputStream(new File(KEYCHAIN_DIR, file))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The read-only system CA store: one trusted certificate entry per CA. */
    public static final class CaStore extends KeyStoreSpi {
        /**
         * A device's AndroidCAStore holds every installed system CA, plus user-added ones under
         * "user:" aliases, while this store always holds only this single entry.
         */
        private static final String ALIAS = "system:standin-ca";
        private X509Certificate mCa;

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            mCa = loadCertificate("ca.pem");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            engineLoad((InputStream) null, null);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return ALIAS.equals(alias) ? mCa : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return ALIAS.equals(alias) ? mCa.getNotBefore() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(Collections.singletonList(ALIAS));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ALIAS.equals(alias);
        }

        @Override
        public int engineSize() {
            return 1;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return ALIAS.equals(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return mCa.equals(cert) ? ALIAS : null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
