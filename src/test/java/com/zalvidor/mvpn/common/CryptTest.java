/*
 * Checks encryptMD4 against known digests in lowercase hex, and checks that an empty password
 * gives an empty string rather than a digest.
 */
package com.zalvidor.mvpn.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {

    /** J22: passwords are hashed with MD4 (RFC 1320 test vectors), an empty one stays empty. */
    @Test
    public void encryptMD4HashesPasswords() {
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", Crypt.encryptMD4("abc"));
        assertEquals("d9130a8164549fe818874806e1c7014b", Crypt.encryptMD4("message digest"));
        assertEquals("", Crypt.encryptMD4(""));
    }
}
