package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The encryption and checksum operations of one Kerberos encryption type
 * (RFC 3961), and the choice of encryption types from the configuration.
 * An instance keeps the result of its last decryption for decryptedData.
 */
public abstract class CryptoType {
    /** The types used when the configuration names none: aes256-cts-hmac-sha1-96, aes128-cts-hmac-sha1-96. */
    private static final int[] DEFAULT_ETYPES = { 18, 17 };

    public abstract byte[] decryptedData(byte[] data);

    public abstract int eType();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

    /** The keyed checksum of data[offset, offset + len) for the key usage; types without one refuse. */
    public byte[] calculateKeyedChecksum(final byte[] data, final int offset, final int len, final byte[] key, final int usage) throws KrbCryptoException {
        throw new KrbCryptoException("no keyed checksum for etype " + this.eType(), true);
    }

    /** Returns a new instance of the type, or raises KrbException(14, KDC_ERR_ETYPE_NOSUPP). */
    public static CryptoType getInstance(final int eType) throws KrbException {
        switch (eType) {
            case 16:
                return new Des3EType();
            case 17:
                return new Aes128EType();
            case 18:
                return new Aes256EType();
            default:
                throw new KrbException(14);
        }
    }

    /**
     * The AES types listed in the [libdefaults] setting configName, in its order,
     * or aes256-cts-hmac-sha1-96 and aes128-cts-hmac-sha1-96 when it lists none.
     */
    public static int[] getDefaultETypes(final String configName) throws KrbException {
        final String value = Config.getInstance().get("libdefaults", configName);
        final List<Integer> list = new ArrayList<Integer>();
        if (value != null) {
            final StringTokenizer names = new StringTokenizer(value, " ,");
            while (names.hasMoreTokens()) {
                final int eType = nameToEType(names.nextToken());
                if ((eType == 17 || eType == 18) && !list.contains(eType)) {
                    list.add(eType);
                }
            }
        }
        if (list.isEmpty()) {
            return DEFAULT_ETYPES.clone();
        }
        final int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    private static int nameToEType(final String name) {
        if (name.equalsIgnoreCase("aes256-cts-hmac-sha1-96") || name.equalsIgnoreCase("aes256-cts")) {
            return 18;
        }
        if (name.equalsIgnoreCase("aes128-cts-hmac-sha1-96") || name.equalsIgnoreCase("aes128-cts")) {
            return 17;
        }
        try {
            return Integer.parseInt(name);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The default types of configName for which keys holds a key; KrbException(14) when there is none. */
    public static int[] getETypesForKeys(final String configName, final EncryptionKey[] keys) throws KrbException {
        final int[] defaults = getDefaultETypes(configName);
        final int[] result = new int[defaults.length];
        int count = 0;
        for (final int eType : defaults) {
            if (EncryptionKey.findKey(eType, keys) != null) {
                result[count++] = eType;
            }
        }
        if (count == 0) {
            throw new KrbException(14);
        }
        return Arrays.copyOf(result, count);
    }
}
