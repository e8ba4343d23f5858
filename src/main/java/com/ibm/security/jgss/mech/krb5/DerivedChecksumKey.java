package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * An RC4-HMAC (RFC 4757) key derived from a session key and token data:
 * HMAC-MD5 of the data under the HMAC-MD5 of the usage number under the key.
 * The sequence number key takes the checksum as data, the sealing key the
 * sequence number.
 */
class DerivedChecksumKey
{
    private EncryptionKey key;
    private byte[] data;
    private int usage;

    DerivedChecksumKey(EncryptionKey key, byte[] data, int usage)
    {
        this.key = key;
        this.data = data;
        this.usage = usage;
    }

    byte[] deriveKey()
        throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacMD5");
        byte[] usageKey = CryptoUtils.hmac(mac, key.getBytes(), CryptoUtils.getConstant(usage));
        return CryptoUtils.hmac(mac, usageKey, data);
    }
}
