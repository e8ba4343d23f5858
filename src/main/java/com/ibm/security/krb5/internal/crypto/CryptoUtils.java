package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4-HMAC pieces of RFC 4757: RC4 encryption, HMAC with a given
 * algorithm, the usage constants and the signature key salt.
 */
public final class CryptoUtils {
    /** The salt of the signing key: "signaturekey" with its terminating zero byte. */
    public static final byte[] SIGNATURE_KEY = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private CryptoUtils() {
    }

    /** The 4-byte little-endian form of a usage number, as RFC 4757 feeds it to its hashes. */
    public static byte[] getConstant(final int usage) {
        return new byte[] { (byte)usage, (byte)(usage >>> 8), (byte)(usage >>> 16), (byte)(usage >>> 24) };
    }

    /** RC4 of data[offset, offset + len) with the key; encryption and decryption are the same. */
    public static byte[] crypt(final byte[] key, final byte[] data, final int offset, final int len, final boolean encrypt) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data, offset, len);
    }

    /** The MAC of data under the key, by the algorithm of mac. */
    public static byte[] hmac(final Mac mac, final byte[] key, final byte[] data) throws GeneralSecurityException {
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }
}
