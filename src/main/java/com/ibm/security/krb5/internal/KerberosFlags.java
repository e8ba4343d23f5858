/*
 * Keeps exactly 32 flag bits, which get and set index directly, and reads and writes them as a BIT
 * STRING.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A set of Kerberos flags or options, encoded as a 32-bit BIT STRING (RFC 4120 KerberosFlags).
 */
public class KerberosFlags {

    private final boolean[] bits = new boolean[32];

    public KerberosFlags(boolean[] flags) {
        // Copies at most 32 values: a shorter array leaves the rest false, and a longer one loses
        // its bits past 31, so 40 values keep the first 32.
        System.arraycopy(flags, 0, bits, 0, Math.min(flags.length, bits.length));
    }

    public KerberosFlags(DerValue encoding) throws Asn1Exception, IOException {
        this(encoding.getUnalignedBitString());
    }

    public boolean get(int bit) {
        // An index outside 0 to 31 throws ArrayIndexOutOfBoundsException.
        return bits[bit];
    }

    public void set(int bit, boolean value) {
        bits[bit] = value;
    }

    public boolean[] toBooleanArray() {
        return bits.clone();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putUnalignedBitString(bits);
        return out.toByteArray();
    }
}
