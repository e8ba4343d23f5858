/*
 * Gets the crypto type for number 16 and checks its sizes, which bad arguments it rejects before
 * any cipher work, and that well-formed calls and string-to-key end in KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Des3EType as a CryptoType; its checks, and its cipher path ending at its hidden algorithm names. */
public class Des3ETypeTest {
    private final CryptoType des3;

    public Des3ETypeTest() throws Exception {
        des3 = CryptoType.getInstance(16);
    }

    @Test
    public void buildsAsCryptoType() {
        assertEquals(16, des3.eType());
        assertEquals(24, des3.keySize());
    }

    @Test
    public void inputChecksRaiseTheirErrors() throws Exception {
        // Each row is data, key, ivec: null data, null key, a 16-byte key where keySize is 24, and
        // a 4-byte ivec.
        for (final byte[][] args : new byte[][][] { { null, new byte[24], null }, { new byte[8], null, null },
                { new byte[8], new byte[16], null }, { new byte[8], new byte[24], new byte[4] } }) {
            try {
                des3.encrypt(args[0], args[1], args[2], 1);
                fail();
            }
            catch (IllegalArgumentException expected) {
            }
        }
        try {
            // 19 bytes is rejected up front, while the 40 bytes used later get past the checks.
            des3.decrypt(new byte[19], new byte[24], 1);
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
        try {
            des3.encrypt(new byte[8], new byte[24]);
            fail();
        }
        catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void cipherPathEndsInKrbCryptoException() throws Exception {
        try {
            // Arguments here pass every size check, so the failure must come from the cipher step.
            des3.encrypt(new byte[8], new byte[24], 1);
            fail();
        }
        catch (KrbCryptoException expected) {
        }
        try {
            des3.decrypt(new byte[40], new byte[24], 1);
            fail();
        }
        catch (KrbCryptoException expected) {
        }
        try {
            Des3EType.stringToKey("password", "REALMuser");
            fail();
        }
        catch (KrbCryptoException expected) {
        }
    }
}
