/*
 * Tests AES string-to-key for key types 17 and 18 against fixed vectors, and EncryptedData
 * encryption read back both by a separate Decryptor and by parsing the DER form. Integrity is
 * checked by decrypting with a different key usage, with a flipped first or last byte, and after
 * truncation. Each of these must fail with return code 31.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.Decryptor;
import com.ibm.security.util.DerValue;

import java.math.BigInteger;

import org.junit.Test;

/** String-to-key of the AES types and encryption per key usage. */
public class EncryptedDataTest {
    private static final byte[] PLAIN = "a message that is longer than one block".getBytes();

    private static byte[] hex(final String s) {
        // The 01 prefix keeps leading zero bytes through BigInteger, and dropping the first result
        // byte removes it again. For example, "00ff" becomes bytes 1, 0, -1 and then 0, -1.
        final byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    private static byte[] key(final int eType, final int iterations) throws Exception {
        // Four bytes of big-endian iteration count, so 1200 becomes 0, 0, 0x04, 0xB0.
        final PAData.SaltAndParams sp = new PAData.SaltAndParams(null, new byte[] { 0, 0, (byte)(iterations >> 8), (byte)iterations });
        return EncryptionKey.acquireSecretKey("password".toCharArray(), "ATHENA.MIT.EDUraeburn", eType, sp).getBytes();
    }

    @Test
    public void stringToKeyMatchesRfc3962Vectors() throws Exception {
        assertArrayEquals(hex("42263c6e89f4fc28b8df68ee09799f15"), key(17, 1));
        assertArrayEquals(hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"), key(18, 1));
        assertArrayEquals(hex("4c01cd46d632d01e6dbe230a01ed642a"), key(17, 1200));
        assertArrayEquals(hex("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a"), key(18, 1200));
    }

    @Test
    public void encryptsAndDecryptsPerUsage() throws Exception {
        for (final int eType : new int[] { 17, 18 }) {
            final EncryptionKey key = EncryptionKey.acquireSecretKey("pw".toCharArray(), "REALMuser", eType, null);
            // Lengths 0, 16 and 39 cover an empty message, exactly one block, and two blocks plus
            // 7 bytes.
            for (final int length : new int[] { 0, 16, PLAIN.length }) {
                final byte[] plain = java.util.Arrays.copyOf(PLAIN, length);
                // Decryptor receives only the raw cipher bytes and key bytes, with the same usage
                // 3.
                final EncryptedData data = new EncryptedData(key, plain, 3);
                final Decryptor decryptor = new Decryptor();
                decryptor.decrypt(data.getBytes(), key.getBytes(), null, 3);
                assertArrayEquals(plain, decryptor.decryptedData(null));
                // Re-parsing the DER form checks that the encryption type survives and that
                // decrypt on the parsed object restores the plaintext.
                final EncryptedData parsed = new EncryptedData(new DerValue(data.asn1Encode()));
                assertEquals(eType, parsed.getEType());
                assertArrayEquals(plain, parsed.decrypt(key, 3));
            }
        }
    }

    @Test
    public void changedByteOrOtherUsageIsRejected() throws Exception {
        final EncryptionKey key = new EncryptionKey(18, new byte[32]);
        final byte[] cipher = new EncryptedData(key, PLAIN, 11).getBytes();
        // Usage 12 against data sealed with usage 11 fails the integrity check.
        assertIntegrityFails(cipher, key.getBytes(), 12);
        // Flipping one bit in the first byte and, separately, in the last byte are both caught.
        for (final int i : new int[] { 0, cipher.length - 1 }) {
            final byte[] changed = cipher.clone();
            changed[i] ^= 1;
            assertIntegrityFails(changed, key.getBytes(), 11);
        }
        // Cut to 27 bytes, one short of a 16-byte confounder plus a 12-byte checksum, the
        // ciphertext also fails with code 31.
        assertIntegrityFails(java.util.Arrays.copyOf(cipher, 27), key.getBytes(), 11);
    }

    /**
     * Returning normally reaches fail. Any exception other than KrbApErrException propagates and
     * fails the test too.
     */
    private static void assertIntegrityFails(final byte[] cipher, final byte[] key, final int usage) throws Exception {
        try {
            new Decryptor().decrypt(cipher, key, null, usage);
            fail();
        }
        catch (KrbApErrException e) {
            assertEquals(31, e.returnCode());
        }
    }
}
