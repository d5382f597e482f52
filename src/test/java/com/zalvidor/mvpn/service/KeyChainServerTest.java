/*
 * Talks to the KeyChain server over its local socket. A request is a command letter and colon, an
 * alias line, then any arguments. A reply is a decimal length, a colon and that many bytes, or a
 * lone "!" on failure. startVpnService brings the server up and probes until it accepts,
 * cacheAlias writes the alias the server answers for, readAnswer parses one reply, and ask sends a
 * request from a spawned thread so the looper keeps running.
 */
package com.zalvidor.mvpn.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.security.KeyChain;

import com.zalvidor.mvpn.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import host.ShadowKeyChain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyChainServerTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    private void startVpnService() throws Exception {
        // The VPN service starts the KeyChain server, as at boot.
        mApp.startService(new Intent(mApp, CIPVpnService.class));
        Device.runUntil(5000, () -> {
            // A probe that connects is closed at once; the test opens its own connection
            // afterwards.
            LocalSocket probe = connect();
            if (probe != null) {
                probe.close();
            }
            return probe != null;
        });
    }

    private static LocalSocket connect() {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress("kcs_server"));
            return socket;
        } catch (IOException e) {
            // A refused connection maps to null, so the caller can poll without handling the
            // exception.
            return null;
        }
    }

    private void cacheAlias(String alias) {
        mApp.getSharedPreferences(KeyChainServer.KC_SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(KeyChainServer.KC_SHARED_PREF_CALIAS_PREF, alias).commit();
    }

    /** Reads one "length:bytes" answer, or the single "!" of a failure. */
    private static byte[] readAnswer(InputStream in) throws IOException {
        StringBuilder length = new StringBuilder();
        int c;
        while ((c = in.read()) != ':') {
            // Failure is recognised only as the very first character; "1:!" would still be a
            // one-byte answer holding "!".
            if (c == '!' && length.length() == 0) {
                return null;
            }
            if (c == -1) {
                throw new EOFException();
            }
            length.append((char) c);
        }
        // For "5:hello" the digits give 5, and the loop below reads exactly five bytes even if
        // they arrive in parts.
        byte[] data = new byte[Integer.parseInt(length.toString())];
        int read = 0;
        while (read < data.length) {
            read += in.read(data, read, data.length - read);
        }
        return data;
    }

    /** J19: the engine's PKCS#11 module reads alias, certificate, key, signature and key info. */
    @Test
    public void answersTheEnginesCommandsForTheCachedAlias() throws Exception {
        cacheAlias(ShadowKeyChain.ALIAS);
        startVpnService();
        LocalSocket socket = connect();
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        // The alias command takes no alias, only the empty line.
        out.write("a:\n".getBytes());
        assertEquals(ShadowKeyChain.ALIAS, new String(readAnswer(in)));

        // Index 0 asks for the first certificate of the alias's chain, returned in a form that
        // CertificateFactory parses.
        out.write(("c:" + ShadowKeyChain.ALIAS + "\n0\n").getBytes());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(readAnswer(in)));
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=vpn-user"));

        out.write(("p:" + ShadowKeyChain.ALIAS + "\n0\n").getBytes());
        byte[] pub = readAnswer(in);
        // For a 2048-bit modulus the prefix is "RSA2048:"; the encoded public key follows it
        // directly.
        String keyId = "RSA" + ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength() + ":";
        assertEquals(keyId, new String(pub, 0, keyId.length()));
        assertArrayEquals(cert.getPublicKey().getEncoded(), Arrays.copyOfRange(pub, keyId.length(), pub.length));

        byte[] challenge = "engine challenge".getBytes();
        ByteArrayOutputStream sign = new ByteArrayOutputStream();
        sign.write(("s:" + ShadowKeyChain.ALIAS + "\n" + challenge.length + ":").getBytes());
        sign.write(challenge);
        out.write(sign.toByteArray());
        // The server signs the challenge bytes as given, with no digest, so NONEwithRSA is the
        // matching check.
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(challenge);
        assertTrue(verifier.verify(readAnswer(in)));

        out.write(("k:" + ShadowKeyChain.ALIAS + "\n").getBytes());
        // The key-info answer is the same prefix without its trailing colon.
        assertEquals(keyId.substring(0, keyId.length() - 1), new String(readAnswer(in)));

        // An unknown command code ends the connection.
        out.write("x:\n".getBytes());
        // A return of -1 from read means the server closed the connection.
        assertEquals(-1, in.read());
    }

    /** Sends a request in pieces, a moment apart, on a connection of its own; returns the answer. */
    private static byte[] ask(final String... pieces) throws Exception {
        // Runs off the test thread so the looper keeps turning while the socket blocks.
        return Device.call(() -> {
            LocalSocket socket = connect();
            try {
                for (int i = 0; i < pieces.length; i++) {
                    // The 200 ms gap between pieces makes the server receive the request in
                    // separate reads.
                    Thread.sleep(i == 0 ? 0 : 200);
                    socket.getOutputStream().write(pieces[i].getBytes());
                }
                return readAnswer(socket.getInputStream());
            } finally {
                // Each ask uses and closes its own connection, so every request meets the server
                // fresh.
                socket.close();
            }
        });
    }

    /** Requests the key store can't answer fail and the server goes on; a payload in pieces is read whole. */
    @Test
    public void keepsServingAfterRequestsItCannotAnswer() throws Exception {
        cacheAlias(ShadowKeyChain.ALIAS);
        startVpnService();
        // No chain for the alias, and a negative index: there is no certificate there.
        assertEquals("?", new String(ask("c:nosuch\n0\n")));
        // The answer "?" is a framed one-byte reply, not the "!" failure that readAnswer maps to
        // null.
        assertEquals("?", new String(ask("c:" + ShadowKeyChain.ALIAS + "\n-1\n")));

        // The declared length 16 is the length of the challenge, split into 8 bytes per piece, so
        // the server must wait for the second piece to read it whole.
        byte[] signature = ask("s:" + ShadowKeyChain.ALIAS + "\n16:engine c", "hallenge");
        Signature verifier = Signature.getInstance("NONEwithRSA");
        // Fetched through Device.call because KeyChain calls must not be made on the main thread.
        verifier.initVerify(Device.call(() -> KeyChain.getCertificateChain(mApp, ShadowKeyChain.ALIAS)[0]).getPublicKey());
        verifier.update("engine challenge".getBytes());
        assertTrue(verifier.verify(signature));

        // No private key for the alias: a failure (the cached alias goes), and the next client is still served.
        assertEquals(null, ask("k:nosuch\n"));
        // This alias answer is also a failure, although the connection itself still succeeds.
        assertEquals(null, ask("a:\n"));
    }

    @Test
    public void answersTheAliasRequestWithAFailureWhenNoAliasIsCached() throws Exception {
        startVpnService();
        LocalSocket socket = connect();
        socket.getOutputStream().write("a:\n".getBytes());
        assertEquals(null, readAnswer(socket.getInputStream()));
    }
}
