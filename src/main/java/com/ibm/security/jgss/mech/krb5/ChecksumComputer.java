package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoType;

import org.ietf.jgss.GSSException;

/**
 * Computes the checksum of a per-message token for an AES session key:
 * HMAC-SHA1-96 with the checksum key derived for the key usage (RFC 3961,
 * RFC 3962), taken over the data followed by the token header (RFC 4121).
 */
class ChecksumComputer {

    private byte[] header;
    private byte[] data;
    private EncryptionKey key;
    private int keyUsage;

    /**
     * @param header the token header
     * @param data the data the token protects
     * @param key the session key
     * @param sentByInitiator whether the context initiator sends the token;
     *        the key usage already carries the direction
     * @param keyUsage the key usage
     */
    ChecksumComputer(byte[] header, byte[] data, EncryptionKey key,
                     boolean sentByInitiator, int keyUsage) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.keyUsage = keyUsage;
    }

    /**
     * @exception GSSException FAILURE if the key's type has no such checksum
     */
    byte[] compute() throws GSSException {
        byte[] input = new byte[data.length + header.length];
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(header, 0, input, data.length, header.length);
        try {
            return CryptoType.getInstance(key.getEType()).calculateKeyedChecksum(
                input, 0, input.length, key.getBytes(), keyUsage);
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }
}
