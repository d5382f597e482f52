/*
 * Calls two of StartSecgocip's certificate callbacks directly, with a service instance that
 * Robolectric constructs but doesn't start, and checks their answers against the trusted CA loaded
 * from ca.pem. Inputs and filters are lists of encoded certificates or subject names, built by
 * list.
 */
package com.zalvidor.mvpn.service;

import android.net.VpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import host.HostSecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StartSecgocipTest {

    /**
     * The CA the store trusts; its key and its encoding are the expected answers below.
     */
    private final X509Certificate mCa = HostSecurity.loadCertificate("ca.pem");
    private StartSecgocip mCallbacks;

    @Before
    public void setUp() {
        mCallbacks = new StartSecgocip(Robolectric.buildService(CIPVpnService.class).get());
    }

    private static ArrayList<byte[]> list(byte[]... items) {
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        Collections.addAll(result, items);
        return result;
    }

    /** J20: the engine learns the trusted CAs' key hashes, filtered by subject. */
    @Test
    public void queryCAIDsHashesTheTrustedCaKeys() throws Exception {
        // The expected ID is the SHA-1 of the CA's encoded public key, 20 bytes long, and with
        // only this CA matching, the whole answer equals that one hash.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(mCa.getPublicKey().getEncoded());

        // An empty subject list filters nothing; a matching subject keeps the CA, and a foreign
        // one leaves an empty array.
        assertArrayEquals(hash, mCallbacks.queryCAIDs(list()));
        assertArrayEquals(hash, mCallbacks.queryCAIDs(list(mCa.getSubjectX500Principal().getEncoded())));
        assertEquals(0, mCallbacks.queryCAIDs(list(new X500Principal("CN=Other").getEncoded())).length);
    }

    /** J20: a gateway chain from the trusted CA yields the CA; a foreign chain or filter yields none. */
    @Test
    public void buildChainAndGetRootCAValidatesAgainstTheStore() throws Exception {
        byte[] gateway = HostSecurity.loadCertificate("gateway.pem").getEncoded();
        X509Certificate foreign;
        // The foreign certificate is read straight from the test resources, apart from the trusted
        // store.
        try (InputStream in = getClass().getResourceAsStream("/foreign.pem")) {
            foreign = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }

        // A single gateway certificate is enough: the root is found in the store and returned
        // encoded.
        assertArrayEquals(mCa.getEncoded(), mCallbacks.buildChainAndGetRootCA(list(gateway), "", list()));
        assertNull(mCallbacks.buildChainAndGetRootCA(list(foreign.getEncoded()), "", list()));
        assertNull(mCallbacks.buildChainAndGetRootCA(list(gateway), "",
                list(foreign.getSubjectX500Principal().getEncoded())));
    }
}
