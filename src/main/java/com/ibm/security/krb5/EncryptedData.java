package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.CryptoType;
import com.ibm.security.util.DerInputStream;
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
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        final DerInputStream in = encoding.getData();
        this.eType = EncryptionKey.field(in, 0).getInteger();
        if ((in.peekByte() & 0x1f) == 1) {
            this.kvno = EncryptionKey.field(in, 1).getInteger();
        }
        else {
            this.kvno = null;
        }
        this.cipher = EncryptionKey.field(in, 2).getOctetString();
    }

    /** Decrypts the cipher with the key for the key usage; a failed integrity check raises KrbApErrException(31). */
    public byte[] decrypt(final EncryptionKey key, final int keyUsage) throws KrbException {
        final CryptoType type = CryptoType.getInstance(this.eType);
        type.decrypt(this.cipher, key.getBytes(), keyUsage);
        return type.decryptedData(null);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        final DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(this.eType);
        EncryptionKey.putField(bytes, 0, temp);
        if (this.kvno != null) {
            temp = new DerOutputStream();
            temp.putInteger(this.kvno.intValue());
            EncryptionKey.putField(bytes, 1, temp);
        }
        temp = new DerOutputStream();
        temp.putOctetString(this.cipher);
        EncryptionKey.putField(bytes, 2, temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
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
