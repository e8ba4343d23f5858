/*
 * Encrypts and decrypts Kerberos data with a 24-byte block-cipher key and protects it with
 * HMAC-SHA1, deriving a separate key for each usage number and purpose. encrypt and decrypt build
 * a five-byte constant from the usage number in big-endian order plus one purpose byte, pass it
 * with the base key to deriveKey, and zero the derived keys when they finish;
 * calculateKeyedChecksum does the same for checksums. deriveKey chains three cipher calls over an
 * n-folded constant to get 21 bytes, which makeKey spreads into a 24-byte key; stringToKey reuses
 * both steps to turn a password into a key. decrypt stores its plaintext in an instance field that
 * decryptedData later returns, so each instance holds only the result of its latest decrypt.
 * Messages, algorithm names and charset names come from a string table that the static initializer
 * fills once.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformEncoding;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed crypto type whose wire format is ciphertext followed by a 20-byte HMAC-SHA1. The
 * ciphertext covers an 8-byte random confounder, the data, and zero padding up to a multiple of 8.
 */
public final class Des3EType extends CryptoType {
    /**
     * Usage numbers that callers pass as the usage argument. They become the first four bytes of
     * every derivation constant, so each usage gets its own keys.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    /**
     * Fifth byte of the derivation constant; it selects the key for keyed checksums in
     * calculateKeyedChecksum.
     */
    public static final byte KD_CHECKSUM = (byte)153;
    /**
     * Fifth byte of the constant that selects the key for the cipher step in encrypt and decrypt.
     */
    public static final byte KD_ENCRYPTION = (byte)170;
    /**
     * Fifth byte of the constant that selects the HMAC key protecting encrypted data.
     */
    public static final byte KD_INTEGRITY = (byte)85;
    /**
     * Base and derived keys are 24 bytes: three 8-byte slots filled by makeKey, with deriveKey and
     * checkInputs rejecting other lengths.
     */
    public static final int KEY_SIZE = 24;
    /**
     * Bytes of key material before expansion: 3 groups of 7, which makeKey turns into 3 groups of
     * 8.
     */
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Constant passed to deriveKey by stringToKey as the final derivation step.
     */
    private static final byte[] KERBEROS = new byte[0];
    /**
     * IV used whenever a caller passes null, both in encrypt/decrypt and inside des3encrypt.
     */
    private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Plaintext from the latest successful decrypt, without its confounder; it stays null until
     * then, and a later decrypt replaces it.
     */
    private byte[] decrypted = null;
    /**
     * Label prefixed to every debug line, set at the end of the static initializer.
     */
    private static String DES3;
    /**
     * Table of 49 messages and algorithm or charset names, indexed 0 to 48 and filled by the
     * static initializer.
     */
    private static final String[] strings;

    @Override
    public final byte[] decryptedData(final byte[] data) {
        // Ignores its argument and hands back the array stored by the last decrypt call, so
        // decrypt must run first; otherwise the result is null.
        return this.decrypted;
    }

    @Override
    public int eType() {
        return 16;
    }

    @Override
    public int confounderSize() {
        // Matches the 8 bytes that encrypt prepends from ConfounderGenerator and that decrypt
        // strips.
        return 8;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(final byte[] data, final int usage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final byte[] iv) throws KrbCryptoException {
        // Only the overloads taking a usage number do real work; this one hands off to
        // I18NException.throwUnsupportedOperationException.
        I18NException.throwUnsupportedOperationException(Des3EType.strings[27]);
        return null;
    }

    @Override
    public final void decrypt(final byte[] data, final byte[] key, final byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[13]);
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[47]);
        return null;
    }

    @Override
    public final void decrypt(final byte[] data, final byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[48]);
    }

    @Override
    public final void decrypt(final byte[] data, final byte[] key, final int usage) throws KrbApErrException, KrbCryptoException {
        // A null IV makes the four-argument decrypt fall back to ZERO_IV.
        this.decrypt(data, key, null, usage);
    }

    @Override
    public final void decrypt(final byte[] data, final byte[] key, byte[] iv, final int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(Des3EType.strings[42] + Thread.currentThread().getName() + Des3EType.strings[46]).out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[39] + usage);
        }
        this.checkInputs(data, key, iv, usage);
        // The last SHA1_DIGEST_SIZE bytes are the MAC, so anything shorter cannot hold one.
        if (data.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[38]);
        }
        if (iv == null) {
            iv = Des3EType.ZERO_IV;
        }
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            // usage number (big-endian) followed by the key derivation constant
            final byte[] constant = new byte[5];
            // Fills bytes 0 to 3; byte 4 is set to a purpose value before each deriveKey call. For
            // usage 3, the constant becomes 00 00 00 03 AA for the cipher key and 00 00 00 03 55
            // for the HMAC key.
            intToBytesMSBF(usage, constant);
            // For 52 input bytes, the first 32 are ciphertext and the last 20 are the received
            // MAC.
            final byte[] cipherText = new byte[data.length - SHA1_DIGEST_SIZE];
            System.arraycopy(data, 0, cipherText, 0, cipherText.length);
            constant[4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(key, constant);
            // The MAC is checked over this decrypted plaintext, confounder and padding included,
            // matching how encrypt computes it before encrypting.
            final byte[] plainText = des3encrypt(cipherText, iv, encryptionKey, Cipher.DECRYPT_MODE);
            final byte[] receivedMac = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(data, cipherText.length, receivedMac, 0, receivedMac.length);
            // The same constant array is reused; only the purpose byte changes, so the usage bytes
            // stay shared by both keys.
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, constant);
            // Comparison goes through MessageDigest.isEqual. On mismatch, the received MAC is
            // dumped when debugging is on and error code 31 is raised; no plaintext is stored.
            if (!MessageDigest.isEqual(hmacSha1(plainText, integrityKey), receivedMac)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[40] + Thread.currentThread().getName() + Des3EType.strings[44]);
                    krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[37]);
                    krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[45] + new HexDumpEncoder().encodeBuffer(receivedMac));
                }
                throw new KrbApErrException(31);
            }
            // Plaintext shorter than one block cannot contain the 8-byte confounder; this raises
            // the same code 31 as a MAC mismatch.
            if (plainText.length < BLOCK_SIZE) {
                throw new KrbApErrException(31, Des3EType.strings[36], null);
            }
            // strip the confounder
            final byte[] decrypted = new byte[plainText.length - 8];
            System.arraycopy(plainText, 8, decrypted, 0, decrypted.length);
            // Set only after the MAC has matched, so a failed decrypt leaves the previous value in
            // place.
            this.decrypted = decrypted;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[41] + Thread.currentThread().getName() + Des3EType.strings[35]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[43]);
                krb5Debug.out(Krb5Debug.CRYPTO, this.decrypted);
            }
        }
        catch (KrbCryptoException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw new KrbCryptoException(ex2.toString(), true);
        }
        finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte)0);
            }
        }
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final int usage) throws KrbCryptoException {
        // A null IV makes the four-argument encrypt use ZERO_IV.
        return this.encrypt(data, key, null, usage);
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, byte[] iv, final int usage) throws KrbCryptoException {
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(Des3EType.strings[20] + Thread.currentThread().getName() + Des3EType.strings[16]).out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[21] + usage);
        }
        this.checkInputs(data, key, iv, usage);
        if (iv == null) {
            iv = Des3EType.ZERO_IV;
        }
        try {
            // usage number (big-endian) followed by the key derivation constant
            final byte[] constant = new byte[5];
            intToBytesMSBF(usage, constant);
            constant[4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(key, constant);
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, constant);
            // Padding depends only on the data length, because the 8-byte confounder is already
            // block aligned. For 13 data bytes, the remainder is 5, the padding is 3, and dst is 8
            // + 13 + 3 = 24 bytes.
            final int remainder = data.length % BLOCK_SIZE;
            int padding = 0;
            if (remainder != 0) {
                padding = BLOCK_SIZE - remainder;
            }
            // A fresh random confounder per call makes equal inputs encrypt differently; decrypt
            // drops these 8 bytes again.
            final byte[] confounder = ConfounderGenerator.generate(8);
            final byte[] dst = new byte[confounder.length + data.length + padding];
            System.arraycopy(confounder, 0, dst, 0, confounder.length);
            System.arraycopy(data, 0, dst, confounder.length, data.length);
            if (padding != 0) {
                Arrays.fill(dst, confounder.length + data.length, dst.length, (byte)0);
            }
            final byte[] cipherText = des3encrypt(dst, iv, encryptionKey, Cipher.ENCRYPT_MODE);
            // The MAC is computed over the plaintext block (confounder, data, padding), not over
            // the ciphertext. decrypt relies on this when it recomputes the MAC after decrypting.
            final byte[] mac = hmacSha1(dst, integrityKey);
            // The output layout is ciphertext then 20-byte MAC, which is exactly how decrypt
            // splits its input.
            final byte[] result = new byte[cipherText.length + mac.length];
            System.arraycopy(cipherText, 0, result, 0, cipherText.length);
            System.arraycopy(mac, 0, result, cipherText.length, mac.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[18] + Thread.currentThread().getName() + Des3EType.strings[17]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[19]);
                krb5Debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        }
        catch (KrbCryptoException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw new KrbCryptoException(ex2.toString(), true);
        }
        finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte)0);
            }
        }
    }

    // HMAC SHA1 DES3-KD: HMAC-SHA1 under the checksum key derived for the usage
    @Override
    public byte[] calculateKeyedChecksum(final byte[] data, final int offset, final int len, final byte[] key, final int usage) throws KrbCryptoException {
        // Builds usage plus KD_CHECKSUM, e.g. usage 15 gives 00 00 00 0F 99, then HMACs only
        // data[offset, offset + len) under the derived key. An out-of-range offset or len fails in
        // Arrays.copyOfRange.
        final byte[] constant = new byte[5];
        intToBytesMSBF(usage, constant);
        constant[4] = KD_CHECKSUM;
        return hmacSha1(Arrays.copyOfRange(data, offset, offset + len), deriveKey(key, constant));
    }

    /**
     * Shared argument check for encrypt and decrypt: data and key must be non-null, the key
     * exactly 24 bytes, and an IV either null or exactly 8 bytes. The usage value is not
     * range-checked here.
     */
    private void checkInputs(final byte[] data, final byte[] key, final byte[] iv, final int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[10]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[11]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[12], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        }
        if (iv != null && iv.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[9], new Integer[] { new Integer(BLOCK_SIZE), new Integer(iv.length) });
        }
    }

    /**
     * One-shot cipher call using the transformation and key-algorithm names from the string table.
     * A null IV falls back to ZERO_IV. Every exception, such as a bad key or a data length the
     * transformation rejects, comes back as KrbCryptoException.
     */
    public static final byte[] des3encrypt(final byte[] data, byte[] iv, final byte[] key, final int mode) throws KrbCryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(Des3EType.strings[25]);
            cipher.init(mode, new SecretKeySpec(key, Des3EType.strings[22]), new IvParameterSpec((iv != null) ? iv : Des3EType.ZERO_IV), new SecureRandom());
            final byte[] result = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[24] + Thread.currentThread().getName() + Des3EType.strings[23]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[26]);
                krb5Debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    /**
     * Computes HMAC-SHA1 of all of data under key, using the algorithm names from the string
     * table. It insists on a 20-byte result, because callers split and compare MACs at that fixed
     * size.
     */
    static final byte[] hmacSha1(final byte[] data, final byte[] key) throws KrbCryptoException {
        byte[] mac = null;
        try {
            final Mac hmac = Mac.getInstance(Des3EType.strings[2]);
            hmac.init(new SecretKeySpec(key, Des3EType.strings[1]));
            hmac.update(data);
            mac = hmac.doFinal();
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        if (mac.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(Des3EType.strings[0], new Integer[] { new Integer(mac.length), new Integer(SHA1_DIGEST_SIZE) });
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[3] + Thread.currentThread().getName() + Des3EType.strings[4]);
            krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[5]);
            krb5Debug.out(Krb5Debug.CRYPTO, mac);
        }
        return mac;
    }

    /**
     * Writes value big-endian into bytes[0..3] and leaves any later bytes alone, so callers can
     * append a purpose byte at index 4. Example: 258 gives 00 00 01 02. The array must hold at
     * least 4 bytes.
     */
    static final void intToBytesMSBF(int value, final byte[] bytes) {
        bytes[0] = (byte)(value >>> 24);
        bytes[1] = (byte)(value >>> 16);
        bytes[2] = (byte)(value >>> 8);
        bytes[3] = (byte)value;
    }

    /**
     * Same big-endian layout in a new 4-byte array. deriveKey(byte[]) then n-folds it to 8 bytes,
     * since it is not 8 long.
     */
    private static final byte[] intToBytesMSBF(int value) {
        final byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >>> 24);
        bytes[1] = (byte)(value >>> 16);
        bytes[2] = (byte)(value >>> 8);
        bytes[3] = (byte)value;
        return bytes;
    }

    /**
     * Password to key in three steps: n-fold the string to 21 bytes, spread them into a 24-byte
     * key with makeKey, then run that key once more through deriveKey with KERBEROS as the
     * constant.
     */
    public static final byte[] stringToKey(final String s) throws KrbCryptoException {
        if (s == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[34]);
        }
        return deriveKey(makeKey(new NFold(s).fold(NFOLD_SIZE)), Des3EType.KERBEROS);
    }

    public static final byte[] stringToKey(final String password, final String salt) throws KrbCryptoException {
        // The salt is appended to the password before folding; a null salt means the password
        // alone is used.
        if (salt != null) {
            return stringToKey(password + salt);
        }
        return stringToKey(password);
    }

    /**
     * Turns the constant string into bytes with one of two charset names from the table, chosen by
     * PlatformEncoding.isEnabled(). Any exception during encoding falls back to the platform
     * default charset.
     */
    public static final byte[] deriveKey(final byte[] key, final String s) throws KrbCryptoException {
        if (s == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[6]);
        }
        byte[] constant = null;
        try {
            if (PlatformEncoding.isEnabled()) {
                constant = s.getBytes(Des3EType.strings[7]);
            }
            else {
                constant = s.getBytes(Des3EType.strings[8]);
            }
        }
        catch (Exception ex) {
            constant = s.getBytes();
        }
        return deriveKey(key, constant);
    }

    public static final byte[] deriveKey(final byte[] key, final int usage) throws KrbCryptoException {
        // The usage number becomes a 4-byte big-endian constant, which the byte[] overload n-folds
        // to one 8-byte block.
        return deriveKey(key, intToBytesMSBF(usage));
    }

    /**
     * Derives a 24-byte key from a 24-byte base key and a constant of any non-null length. The
     * constant is brought to one 8-byte block, that block is encrypted repeatedly until 21 bytes
     * exist, and makeKey expands those bytes.
     */
    public static final byte[] deriveKey(final byte[] key, final byte[] constant) throws KrbCryptoException {
        if (key == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[32]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[30]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[31], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        }
        byte[] block;
        byte[] encrypted = null;
        final byte[] folded = new byte[NFOLD_SIZE];
        // An 8-byte constant is used as the first block as it stands; any other length, such as
        // the 5-byte usage constants, goes through NFold to exactly 8 bytes.
        if (constant.length == 8) {
            block = new byte[8];
            System.arraycopy(constant, 0, block, 0, 8);
        }
        else {
            block = new NFold(constant).fold(8);
        }
        // chain encryptions of the folded constant until NFOLD_SIZE bytes are produced
        for (int i = 0; i < NFOLD_SIZE; i += 8) {
            encrypted = des3encrypt(block, null, key, Cipher.ENCRYPT_MODE);
            if (NFOLD_SIZE - i <= 8) {
                System.arraycopy(encrypted, 0, folded, i, NFOLD_SIZE - i);
                break;
            }
            System.arraycopy(encrypted, 0, folded, i, 8);
            System.arraycopy(encrypted, 0, block, 0, 8);
        }
        // Wipes the working block and the last cipher output, which both held key material.
        Arrays.fill(block, (byte)0);
        Arrays.fill(encrypted, (byte)0);
        // makeKey accepts only 21 bytes, the exact amount the loop filled.
        final byte[] derived = makeKey(folded);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[28] + Thread.currentThread().getName() + Des3EType.strings[33]);
            krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[29]);
            krb5Debug.out(Krb5Debug.CRYPTO, derived);
        }
        return derived;
    }

    /**
     * Expands 21 bytes into a 24-byte key: three 7-byte groups each fill seven bytes of an 8-byte
     * slot, and the eighth byte is built from them. Any other input length is rejected.
     */
    private static final byte[] makeKey(final byte[] bytes) {
        if (bytes == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[14]);
        }
        if (bytes.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[15], new Integer[] { new Integer(bytes.length), new Integer(NFOLD_SIZE) });
        }
        final byte[] key = new byte[KEY_SIZE];
        // expand each 7-byte group into an 8-byte DES key, the last byte built from the low bits
        for (int i = 0; i < 3; ++i) {
            System.arraycopy(bytes, i * 7, key, i * 8, 7);
            // Bit k+1 of the eighth byte takes the lowest bit of byte k of the group, for k = 0 to
            // 6; bit 0 stays clear. Example: if only bytes 0 and 6 of a group are odd, this byte
            // is (1 << 1) | (1 << 7) = 0x82 before the parity step.
            key[i * 8 + 7] = (byte)((0x0 | (key[i * 8 + 0] & 0xFF & 0x1) << 1 | (key[i * 8 + 1] & 0xFF & 0x1) << 2 | (key[i * 8 + 2] & 0xFF & 0x1) << 3 | (key[i * 8 + 3] & 0xFF & 0x1) << 4 | (key[i * 8 + 4] & 0xFF & 0x1) << 5 | (key[i * 8 + 5] & 0xFF & 0x1) << 6) | (key[i * 8 + 6] & 0xFF & 0x1) << 7);
            // Each 8-byte slot, including the byte just built, is passed to DesKeyParity.set at
            // its own offset of 0, 8 or 16.
            DesKeyParity.set(key, i * 8);
        }
        return key;
    }

    static {
        // Forty-nine slots, matching the highest index 48 that the methods read.
        final String[] values = new String[49];
        int index = 0;
        // The state starts at -1, so the first pass lands in the default branch and fills index 0.
        int state = -1;
        String encoded = "";
        decoding: {
            while (true) {
                // XOR each character with a repeating five-value key
                final char[] chars = encoded.toCharArray();
                final int length = chars.length;
                int position = 0;
                do {
                    while (length > 0) {
                        // Each character is XORed with one of five values chosen by its position
                        // modulo 5; e.g. position 7 gives 7 % 5 = 2 and uses 118. Positions 0, 5,
                        // 10 and so on share the first value.
                        chars[position] ^= (char)((position % 5 != 0) ? ((position % 5 != 1) ? ((position % 5 != 2) ? ((position % 5 != 3) ? 82 : 88) : 118) : 84) : 10);
                        ++position;
                        if (length == 0) {
                            continue;
                        }
                        break;
                    }
                } while (length > position);
                final String decoded = new String(chars).intern();
                // A fixed chain: the default branch stores index 0, and each case k stores index k
                // + 1 and moves to state k + 1. Case 47 stores index 48, publishes the table to
                // strings and leaves the loop, so every entry is filled exactly once, in order.
                switch (state) {
                    case 0: {
                        values[index] = decoded;
                        index = 2;
                        state = 1;
                        encoded = "";
                        continue;
                    }
                    case 1: {
                        values[index] = decoded;
                        index = 3;
                        state = 2;
                        encoded = "";
                        continue;
                    }
                    case 2: {
                        values[index] = decoded;
                        index = 4;
                        state = 3;
                        encoded = "";
                        continue;
                    }
                    case 3: {
                        values[index] = decoded;
                        index = 5;
                        state = 4;
                        encoded = "";
                        continue;
                    }
                    case 4: {
                        values[index] = decoded;
                        index = 6;
                        state = 5;
                        encoded = "";
                        continue;
                    }
                    case 5: {
                        values[index] = decoded;
                        index = 7;
                        state = 6;
                        encoded = "";
                        continue;
                    }
                    case 6: {
                        values[index] = decoded;
                        index = 8;
                        state = 7;
                        encoded = "";
                        continue;
                    }
                    case 7: {
                        values[index] = decoded;
                        index = 9;
                        state = 8;
                        encoded = "";
                        continue;
                    }
                    case 8: {
                        values[index] = decoded;
                        index = 10;
                        state = 9;
                        encoded = "";
                        continue;
                    }
                    case 9: {
                        values[index] = decoded;
                        index = 11;
                        state = 10;
                        encoded = "";
                        continue;
                    }
                    case 10: {
                        values[index] = decoded;
                        index = 12;
                        state = 11;
                        encoded = "";
                        continue;
                    }
                    case 11: {
                        values[index] = decoded;
                        index = 13;
                        state = 12;
                        encoded = "";
                        continue;
                    }
                    case 12: {
                        values[index] = decoded;
                        index = 14;
                        state = 13;
                        encoded = "";
                        continue;
                    }
                    case 13: {
                        values[index] = decoded;
                        index = 15;
                        state = 14;
                        encoded = "";
                        continue;
                    }
                    case 14: {
                        values[index] = decoded;
                        index = 16;
                        state = 15;
                        encoded = "";
                        continue;
                    }
                    case 15: {
                        values[index] = decoded;
                        index = 17;
                        state = 16;
                        encoded = "";
                        continue;
                    }
                    case 16: {
                        values[index] = decoded;
                        index = 18;
                        state = 17;
                        encoded = "";
                        continue;
                    }
                    case 17: {
                        values[index] = decoded;
                        index = 19;
                        state = 18;
                        encoded = "";
                        continue;
                    }
                    case 18: {
                        values[index] = decoded;
                        index = 20;
                        state = 19;
                        encoded = "";
                        continue;
                    }
                    case 19: {
                        values[index] = decoded;
                        index = 21;
                        state = 20;
                        encoded = "";
                        continue;
                    }
                    case 20: {
                        values[index] = decoded;
                        index = 22;
                        state = 21;
                        encoded = "";
                        continue;
                    }
                    case 21: {
                        values[index] = decoded;
                        index = 23;
                        state = 22;
                        encoded = "";
                        continue;
                    }
                    case 22: {
                        values[index] = decoded;
                        index = 24;
                        state = 23;
                        encoded = "";
                        continue;
                    }
                    case 23: {
                        values[index] = decoded;
                        index = 25;
                        state = 24;
                        encoded = "";
                        continue;
                    }
                    case 24: {
                        values[index] = decoded;
                        index = 26;
                        state = 25;
                        encoded = "";
                        continue;
                    }
                    case 25: {
                        values[index] = decoded;
                        index = 27;
                        state = 26;
                        encoded = "";
                        continue;
                    }
                    case 26: {
                        values[index] = decoded;
                        index = 28;
                        state = 27;
                        encoded = "";
                        continue;
                    }
                    case 27: {
                        values[index] = decoded;
                        index = 29;
                        state = 28;
                        encoded = "";
                        continue;
                    }
                    case 28: {
                        values[index] = decoded;
                        index = 30;
                        state = 29;
                        encoded = "";
                        continue;
                    }
                    case 29: {
                        values[index] = decoded;
                        index = 31;
                        state = 30;
                        encoded = "";
                        continue;
                    }
                    case 30: {
                        values[index] = decoded;
                        index = 32;
                        state = 31;
                        encoded = "";
                        continue;
                    }
                    case 31: {
                        values[index] = decoded;
                        index = 33;
                        state = 32;
                        encoded = "";
                        continue;
                    }
                    case 32: {
                        values[index] = decoded;
                        index = 34;
                        state = 33;
                        encoded = "";
                        continue;
                    }
                    case 33: {
                        values[index] = decoded;
                        index = 35;
                        state = 34;
                        encoded = "";
                        continue;
                    }
                    case 34: {
                        values[index] = decoded;
                        index = 36;
                        state = 35;
                        encoded = "";
                        continue;
                    }
                    case 35: {
                        values[index] = decoded;
                        index = 37;
                        state = 36;
                        encoded = "";
                        continue;
                    }
                    case 36: {
                        values[index] = decoded;
                        index = 38;
                        state = 37;
                        encoded = "";
                        continue;
                    }
                    case 37: {
                        values[index] = decoded;
                        index = 39;
                        state = 38;
                        encoded = "";
                        continue;
                    }
                    case 38: {
                        values[index] = decoded;
                        index = 40;
                        state = 39;
                        encoded = "";
                        continue;
                    }
                    case 39: {
                        values[index] = decoded;
                        index = 41;
                        state = 40;
                        encoded = "";
                        continue;
                    }
                    case 40: {
                        values[index] = decoded;
                        index = 42;
                        state = 41;
                        encoded = "";
                        continue;
                    }
                    case 41: {
                        values[index] = decoded;
                        index = 43;
                        state = 42;
                        encoded = "";
                        continue;
                    }
                    case 42: {
                        values[index] = decoded;
                        index = 44;
                        state = 43;
                        encoded = "";
                        continue;
                    }
                    case 43: {
                        values[index] = decoded;
                        index = 45;
                        state = 44;
                        encoded = "";
                        continue;
                    }
                    case 44: {
                        values[index] = decoded;
                        index = 46;
                        state = 45;
                        encoded = "";
                        continue;
                    }
                    case 45: {
                        values[index] = decoded;
                        index = 47;
                        state = 46;
                        encoded = "";
                        continue;
                    }
                    case 46: {
                        values[index] = decoded;
                        index = 48;
                        state = 47;
                        encoded = "";
                        continue;
                    }
                    case 47: {
                        values[index] = decoded;
                        // strings is assigned only here, after all 49 entries are set, so no
                        // method sees a partly filled table.
                        strings = values;
                        break decoding;
                    }
                    default: {
                        values[index] = decoded;
                        index = 1;
                        state = 0;
                        encoded = "";
                        continue;
                    }
                }
            }
        }
        // the algorithm name used in debug output is decoded on its own
        final char[] nameChars = "".toCharArray();
        final int nameLength = nameChars.length;
        int namePosition = 0;
        do {
            while (nameLength > 0) {
                nameChars[namePosition] ^= (char)((namePosition % 5 != 0) ? ((namePosition % 5 != 1) ? ((namePosition % 5 != 2) ? ((namePosition % 5 != 3) ? 82 : 88) : 118) : 84) : 10);
                ++namePosition;
                if (nameLength == 0) {
                    continue;
                }
                break;
            }
        } while (nameLength > namePosition);
        Des3EType.DES3 = new String(nameChars).intern();
    }
}
