package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.PAData.SaltAndParams;
import com.ibm.security.krb5.internal.crypto.Aes128EType;
import com.ibm.security.krb5.internal.crypto.CryptoType;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120 EncryptionKey): its encryption type, key value and
 * optional key version number.
 * <pre>
 * EncryptionKey ::= SEQUENCE {
 *         keytype  [0] Int32,
 *         keyvalue [1] OCTET STRING }
 * </pre>
 */
public class EncryptionKey {
    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(final int keyType, final byte[] keyValue) {
        this(keyValue, keyType, null);
    }

    public EncryptionKey(final byte[] keyValue, final int keyType, final Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public EncryptionKey(final DerValue encoding) throws Asn1Exception, IOException {
        final DerValue[] f = Krb5.getFields(encoding, -1, 2, 3);
        this.keyType = f[0].getInteger();
        this.keyValue = f[1].getOctetString();
        this.kvno = null;
    }

    /**
     * Makes the key of the given type from a password and the salt of the client
     * name, or the salt the KDC sent in sp.
     */
    public static EncryptionKey acquireSecretKey(final PrincipalName cname, final char[] password, final int eType, final SaltAndParams sp) throws KrbException, IOException {
        final String salt = (sp != null && sp.salt != null) ? sp.salt : cname.getSalt();
        return acquireSecretKey(password, salt, eType, sp);
    }

    /** Makes the key of the given type from a password and a salt (RFC 3961 string-to-key). */
    public static EncryptionKey acquireSecretKey(final char[] password, final String salt, final int eType, final SaltAndParams sp) throws KrbException, IOException {
        final CryptoType type = CryptoType.getInstance(eType);
        if (type instanceof Aes128EType) {
            return new EncryptionKey(eType, ((Aes128EType)type).stringToKey(password, salt, (sp != null) ? sp.params : null));
        }
        return new EncryptionKey(eType, Des3EType.stringToKey(new String(password), salt));
    }

    /** Returns the first of keys that has the given type, or null. */
    public static EncryptionKey findKey(final int eType, final EncryptionKey[] keys) {
        for (final EncryptionKey key : keys) {
            if (key.keyType == eType) {
                return key;
            }
        }
        return null;
    }

    public int getEType() {
        return this.keyType;
    }

    public byte[] getBytes() {
        return this.keyValue;
    }

    public Integer getKeyVersionNumber() {
        return this.kvno;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        final DerOutputStream bytes = new DerOutputStream();
        Krb5.putField(bytes, 0, Krb5.integer(this.keyType));
        Krb5.putField(bytes, 1, Krb5.octets(this.keyValue));
        return Krb5.sequence(bytes, -1);
    }

    @Override
    public Object clone() {
        return new EncryptionKey(this.keyValue, this.keyType, this.kvno);
    }

    /** Clears the key value. */
    public void destroy() {
        Arrays.fill(this.keyValue, (byte)0);
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof EncryptionKey)) {
            return false;
        }
        final EncryptionKey key = (EncryptionKey)other;
        return this.keyType == key.keyType && Arrays.equals(this.keyValue, key.keyValue);
    }

    @Override
    public int hashCode() {
        return 31 * this.keyType + Arrays.hashCode(this.keyValue);
    }
}
