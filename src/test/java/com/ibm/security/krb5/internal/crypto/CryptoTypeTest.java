/*
 * Checks the AES-CTS cipher against the RFC 3962 test vectors, the error for an etype without
 * support, and how the default etypes are read from the Kerberos configuration and narrowed to the
 * keys at hand. The configuration test swaps in a temporary krb5.conf and restores the previous
 * property afterwards, because Config is shared by the whole JVM.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The rules that encryption rests on: AES-CTS, type lookup and the configured types. */
public class CryptoTypeTest {

    private static byte[] hex(final String s) {
        // The leading 01 keeps leading zero bytes and a positive sign, and the extra first byte is
        // then dropped; for example, "00ff" gives the bytes 01 00 ff, then 00 ff.
        final byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** RFC 3962 Appendix B: a partial last block, a full last block, one block. */
    @Test
    public void ctsMatchesRfc3962Vectors() throws Exception {
        // A 16-byte key selects AES-128, etype 17, and these calls encrypt without a checksum, so
        // the output matches the published vectors exactly.
        final byte[] key = "chicken teriyaki".getBytes();
        final byte[] plain = "I would like the General Gau's Chicken, please, and wonton soup.".getBytes();
        final CryptoType aes = CryptoType.getInstance(17);
        // With 17 bytes, the last block is partial, so the output is only 17 bytes long.
        assertArrayEquals(hex("c6353568f2bf8cb4d8a580362da7ff7f97"), aes.encrypt(Arrays.copyOf(plain, 17), key));
        final byte[] cipher = hex("97687268d6ecccc0c07b25e25ecfe5849dad8bbb96c4cdc03bc103e1a194bbd839312523a78662d5be7fcbcc98ebf5a8");
        assertArrayEquals(cipher, aes.encrypt(Arrays.copyOf(plain, 48), key));
        // decrypt keeps its result, and decryptedData then returns it.
        aes.decrypt(cipher, key);
        assertArrayEquals(Arrays.copyOf(plain, 48), aes.decryptedData(null));
        // A single block, passing an explicit null as the third argument.
        assertArrayEquals(hex("97687268d6ecccc0c07b25e25ecfe584"), aes.encrypt(Arrays.copyOf(plain, 16), key, (byte[])null));
    }

    @Test
    public void unknownTypeIsNotSupported() {
        try {
            CryptoType.getInstance(23);
            fail();
        }
        catch (KrbException e) {
            // Code 14 is KDC_ERR_ETYPE_NOSUPP.
            assertEquals(14, e.returnCode());
        }
    }

    @Test
    public void typesComeFromTheConfigurationOrDefault() throws Exception {
        final File conf = File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        // The list mixes a type this class rejects, a name and a number; the result 17, 18 shows
        // that the unsupported type is dropped, the name and the number are both accepted, and the
        // order is kept.
        Files.write(conf.toPath(), "[libdefaults]\n default_tkt_enctypes = des3-cbc-sha1 aes128-cts-hmac-sha1-96 18\n".getBytes());
        final String old = System.getProperty("java.security.krb5.conf");
        System.setProperty("java.security.krb5.conf", conf.getPath());
        try {
            Config.refresh();
            assertArrayEquals(new int[] { 17, 18 }, CryptoType.getDefaultETypes("default_tkt_enctypes"));
            // permitted_enctypes is not configured, so the built-in default 18, 17 is returned.
            assertArrayEquals(new int[] { 18, 17 }, CryptoType.getDefaultETypes("permitted_enctypes"));
            final EncryptionKey[] keys = { new EncryptionKey(18, new byte[32]) };
            // Only the configured types for which a key exists are kept, so 17 is dropped here.
            assertArrayEquals(new int[] { 18 }, CryptoType.getETypesForKeys("default_tkt_enctypes", keys));
            try {
                // No configured type has a key of etype 16, so nothing is left and the call
                // throws.
                CryptoType.getETypesForKeys("default_tkt_enctypes", new EncryptionKey[] { new EncryptionKey(16, new byte[24]) });
                fail();
            }
            catch (KrbException e) {
                assertEquals(14, e.returnCode());
            }
        }
        finally {
            // Restores or clears the property and refreshes Config, so later tests do not read the
            // temporary file.
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            }
            else {
                System.setProperty("java.security.krb5.conf", old);
            }
            Config.refresh();
        }
    }
}
