package com.ibm.security.krb5.internal.crypto;

/**
 * aes256-cts-hmac-sha1-96 (RFC 3962): the operations of Aes128EType with a
 * 256-bit key.
 */
public final class Aes256EType extends Aes128EType {

    @Override
    public int eType() {
        return 18;
    }

    /** hmac-sha1-96-aes256 */
    @Override
    public int checksumType() {
        return 16;
    }

    @Override
    public int keySize() {
        return 32;
    }
}
