/*
 * Holds a checksum's type and value, either given as raw bytes or decoded from a DER sequence, and
 * writes them back through asn1Encode as field [0], the type integer, and field [1], the octet
 * string.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A checksum and its type (RFC 4120 Checksum), such as the GSS-API checksum 0x8003 of RFC 4121.
 */
public class Checksum {

    private final int cksumType;
    private final byte[] checksum;

    public Checksum(byte[] data, int cksumType) {
        this.cksumType = cksumType;
        // The array is copied here and again in getBytes, so callers never share the stored value.
        this.checksum = data.clone();
    }

    public Checksum(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.getFields(encoding, -1, 2, 3);
        cksumType = f[0].getInteger();
        checksum = f[1].getOctetString();
    }

    public int getType() {
        return cksumType;
    }

    public byte[] getBytes() {
        return checksum.clone();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(cksumType));
        Krb5.putField(out, 1, Krb5.octets(checksum));
        return Krb5.sequence(out, -1);
    }
}
