package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.CryptoType;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Encrypted data of a Kerberos message (RFC 4120 EncryptedData), encrypted
 * with a key for a key usage by the crypto type of the key.
 * <pre>
 * EncryptedData ::= SEQUENCE {
 *         etype   [0] Int32,
 *         kvno    [1] UInt32 OPTIONAL,
 *         cipher  [2] OCTET STRING }
 * </pre>
 */
public class EncryptedData {
    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    public EncryptedData(final int eType, final Integer kvno, final byte[] cipher) {
        this.eType = eType;
        this.kvno = kvno;
        this.cipher = cipher;
    }

    public EncryptedData(final EncryptionKey key, final byte[] plain, final int keyUsage) throws KrbException {
        this(key, plain, null, keyUsage);
    }

    public EncryptedData(final EncryptionKey key, final byte[] plain, final byte[] iv, final int keyUsage) throws KrbException {
        this(key.getEType(), key.getKeyVersionNumber(), CryptoType.getInstance(key.getEType()).encrypt(plain, key.getBytes(), iv, keyUsage));
    }

    public EncryptedData(final DerValue encoding) throws Asn1Exception, IOException {
        final DerValue[] f = Krb5.getFields(encoding, -1, 3, 5);
        this.eType = f[0].getInteger();
        this.kvno = f[1] == null ? null : Integer.valueOf(f[1].getInteger());
        this.cipher = f[2].getOctetString();
    }

    /** Decrypts the cipher with the key for the key usage; a failed integrity check raises KrbApErrException(31). */
    public byte[] decrypt(final EncryptionKey key, final int keyUsage) throws KrbException {
        final CryptoType type = CryptoType.getInstance(this.eType);
        type.decrypt(this.cipher, key.getBytes(), keyUsage);
        return type.decryptedData(null);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        final DerOutputStream bytes = new DerOutputStream();
        Krb5.putField(bytes, 0, Krb5.integer(this.eType));
        Krb5.putField(bytes, 1, this.kvno == null ? null : Krb5.integer(this.kvno.intValue()));
        Krb5.putField(bytes, 2, Krb5.octets(this.cipher));
        return Krb5.sequence(bytes, -1);
    }

    public byte[] getBytes() {
        return this.cipher;
    }

    public int getEType() {
        return this.eType;
    }

    public Integer getKeyVersionNumber() {
        return this.kvno;
    }

    /** Tells whether eType is one of the single DES types (des-cbc-crc, des-cbc-md4, des-cbc-md5). */
    public static boolean isDesEncType(final int eType) {
        return eType == 1 || eType == 2 || eType == 3;
    }

    /** Tells whether eType is one of the RC4-HMAC types (rc4-hmac, rc4-hmac-exp). */
    public static boolean isRc4HMacEncType(final int eType) {
        return eType == 23 || eType == 24;
    }
}
