package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes128-cts-hmac-sha1-96 (RFC 3962): AES in CBC mode with ciphertext stealing,
 * a random confounder and an HMAC-SHA1 checksum truncated to 96 bits, with the
 * keys for each usage derived by DK (RFC 3961). Aes256EType changes only the sizes.
 */
public class Aes128EType extends CryptoType {
    private static final int BLOCK_SIZE = 16;
    private static final int MAC_SIZE = 12;
    private static final int DEFAULT_ITERATIONS = 4096;
    private static final byte[] KERBEROS = "kerberos".getBytes(StandardCharsets.US_ASCII);
    private byte[] decrypted = null;

    @Override
    public final byte[] decryptedData(final byte[] data) {
        return this.decrypted;
    }

    @Override
    public int eType() {
        return 17;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    /** There is no unkeyed checksum in this type. */
    @Override
    public byte[] calculateChecksum(final byte[] data, final int usage) throws KrbCryptoException {
        throw new KrbCryptoException("no unkeyed checksum for etype " + this.eType(), true);
    }

    @Override
    public int checksumSize() {
        return MAC_SIZE;
    }

    /** hmac-sha1-96-aes128 */
    @Override
    public int checksumType() {
        return 15;
    }

    @Override
    public int keyType() {
        return this.eType();
    }

    @Override
    public int keySize() {
        return 16;
    }

    /** Plain CTS encryption, without confounder or checksum. */
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final byte[] iv) throws KrbCryptoException {
        return cts(Cipher.ENCRYPT_MODE, key, iv, data, data.length);
    }

    @Override
    public final void decrypt(final byte[] data, final byte[] key, final byte[] iv) throws KrbApErrException, KrbCryptoException {
        this.decrypted = cts(Cipher.DECRYPT_MODE, key, iv, data, data.length);
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key) throws KrbCryptoException {
        return this.encrypt(data, key, null);
    }

    @Override
    public final void decrypt(final byte[] data, final byte[] key) throws KrbApErrException, KrbCryptoException {
        this.decrypt(data, key, null);
    }

    @Override
    public final void decrypt(final byte[] data, final byte[] key, final int usage) throws KrbApErrException, KrbCryptoException {
        this.decrypt(data, key, null, usage);
    }

    /** Decrypts confounder | plain | HMAC-SHA1-96 made by encrypt for the usage, and checks the checksum. */
    @Override
    public final void decrypt(final byte[] data, final byte[] key, final byte[] iv, final int usage) throws KrbApErrException, KrbCryptoException {
        if (data.length < BLOCK_SIZE + MAC_SIZE) {
            throw new KrbApErrException(31);
        }
        final int cipherLength = data.length - MAC_SIZE;
        final byte[] plain = cts(Cipher.DECRYPT_MODE, this.deriveKey(key, usage, 0xAA), iv, data, cipherLength);
        final byte[] mac = hmac(this.deriveKey(key, usage, 0x55), plain, 0, plain.length);
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(data, cipherLength, data.length))) {
            throw new KrbApErrException(31);
        }
        this.decrypted = Arrays.copyOfRange(plain, BLOCK_SIZE, plain.length);
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final int usage) throws KrbCryptoException {
        return this.encrypt(data, key, null, usage);
    }

    /** Returns CTS(Ke, confounder | data) | HMAC-SHA1-96(Ki, confounder | data). */
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final byte[] iv, final int usage) throws KrbCryptoException {
        final byte[] plain = new byte[BLOCK_SIZE + data.length];
        System.arraycopy(ConfounderGenerator.generate(BLOCK_SIZE), 0, plain, 0, BLOCK_SIZE);
        System.arraycopy(data, 0, plain, BLOCK_SIZE, data.length);
        final byte[] cipher = cts(Cipher.ENCRYPT_MODE, this.deriveKey(key, usage, 0xAA), iv, plain, plain.length);
        final byte[] mac = hmac(this.deriveKey(key, usage, 0x55), plain, 0, plain.length);
        final byte[] result = Arrays.copyOf(cipher, cipher.length + MAC_SIZE);
        System.arraycopy(mac, 0, result, cipher.length, MAC_SIZE);
        return result;
    }

    /** HMAC-SHA1-96 of data[offset, offset + len) with the checksum key Kc of the usage. */
    @Override
    public byte[] calculateKeyedChecksum(final byte[] data, final int offset, final int len, final byte[] key, final int usage) throws KrbCryptoException {
        return hmac(this.deriveKey(key, usage, 0x99), data, offset, len);
    }

    /**
     * RFC 3962 string-to-key: DK(PBKDF2-HMAC-SHA1(password, salt, iterations), "kerberos"),
     * the iteration count taken from params (4 bytes, big-endian) or 4096 by default.
     */
    public byte[] stringToKey(final char[] password, final String salt, final byte[] params) throws KrbCryptoException {
        int iterations = DEFAULT_ITERATIONS;
        if (params != null) {
            iterations = (params[0] & 0xff) << 24 | (params[1] & 0xff) << 16 | (params[2] & 0xff) << 8 | (params[3] & 0xff);
        }
        try {
            final PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8), iterations, this.keySize() * 8);
            final byte[] tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return this.deriveKey(tkey, KERBEROS);
        }
        catch (GeneralSecurityException ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    /** DK(key, usage | kind) of RFC 3961, kind being 0x99 (Kc), 0xAA (Ke) or 0x55 (Ki). */
    private byte[] deriveKey(final byte[] key, final int usage, final int kind) throws KrbCryptoException {
        return this.deriveKey(key, new byte[] { (byte)(usage >>> 24), (byte)(usage >>> 16), (byte)(usage >>> 8), (byte)usage, (byte)kind });
    }

    /** DK(key, constant): AES encryptions chained from the constant n-folded to a block, up to the key size. */
    private byte[] deriveKey(final byte[] key, final byte[] constant) throws KrbCryptoException {
        final byte[] derived = new byte[this.keySize()];
        byte[] block = new NFold(constant).fold(BLOCK_SIZE);
        for (int i = 0; i < derived.length; i += BLOCK_SIZE) {
            block = cts(Cipher.ENCRYPT_MODE, key, null, block, BLOCK_SIZE);
            System.arraycopy(block, 0, derived, i, Math.min(BLOCK_SIZE, derived.length - i));
        }
        return derived;
    }

    private static byte[] hmac(final byte[] key, final byte[] data, final int offset, final int len) throws KrbCryptoException {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            mac.update(data, offset, len);
            return Arrays.copyOf(mac.doFinal(), MAC_SIZE);
        }
        catch (GeneralSecurityException ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    /**
     * AES-CBC with ciphertext stealing over data[0, len): the last block is zero-padded
     * and the last two cipher blocks are swapped, so the output is as long as the input.
     */
    private static byte[] cts(final int mode, final byte[] key, final byte[] iv, final byte[] data, final int len) throws KrbCryptoException {
        if (len < BLOCK_SIZE) {
            throw new KrbCryptoException("input shorter than one block: " + len, true);
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec((iv != null) ? iv : new byte[BLOCK_SIZE]));
            if (len == BLOCK_SIZE) {
                return cipher.doFinal(data, 0, len);
            }
            final int blocks = (len + BLOCK_SIZE - 1) / BLOCK_SIZE;
            final int lastLength = len - (blocks - 1) * BLOCK_SIZE;
            final int swap = (blocks - 2) * BLOCK_SIZE;
            final byte[] input = Arrays.copyOf(data, blocks * BLOCK_SIZE);
            if (mode == Cipher.DECRYPT_MODE) {
                // the next-to-last input block decrypts, with ECB, to the padded last plain block
                // xor the stolen cipher block; its tail completes that stolen block
                final Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
                ecb.init(mode, new SecretKeySpec(key, "AES"));
                final byte[] tail = ecb.doFinal(data, swap, BLOCK_SIZE);
                System.arraycopy(data, swap + BLOCK_SIZE, input, swap, lastLength);
                System.arraycopy(tail, lastLength, input, swap + lastLength, BLOCK_SIZE - lastLength);
                System.arraycopy(data, swap, input, swap + BLOCK_SIZE, BLOCK_SIZE);
                return Arrays.copyOf(cipher.doFinal(input), len);
            }
            final byte[] output = cipher.doFinal(input);
            final byte[] result = Arrays.copyOf(output, len);
            System.arraycopy(output, swap + BLOCK_SIZE, result, swap, BLOCK_SIZE);
            System.arraycopy(output, swap, result, swap + BLOCK_SIZE, lastLength);
            return result;
        }
        catch (GeneralSecurityException ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }
}
