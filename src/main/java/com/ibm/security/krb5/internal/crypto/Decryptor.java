package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Decrypts data made by the AES types for a key usage, the type chosen by the
 * length of the key: aes256-cts-hmac-sha1-96 for 32 bytes, else aes128-cts-hmac-sha1-96.
 */
public class Decryptor {
    private CryptoType type;

    public void decrypt(final byte[] data, final byte[] key, final byte[] iv, final int usage) throws KrbApErrException, KrbCryptoException {
        this.type = (key.length == 32) ? new Aes256EType() : new Aes128EType();
        this.type.decrypt(data, key, iv, usage);
    }

    public byte[] decryptedData(final byte[] data) {
        return this.type.decryptedData(data);
    }
}
