package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 APOptions), a 32-bit BIT STRING;
 * bit 1 is use-session-key, 2 mutual-required.
 */
public class APOptions {

    private final boolean[] bits = new boolean[32];

    public APOptions() {
    }

    public APOptions(DerValue encoding) throws Asn1Exception, IOException {
        boolean[] b = encoding.getUnalignedBitString();
        System.arraycopy(b, 0, bits, 0, Math.min(b.length, bits.length));
    }

    public boolean get(int bit) {
        return bits[bit];
    }

    public void set(int bit, boolean value) {
        bits[bit] = value;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putUnalignedBitString(bits);
        return out.toByteArray();
    }
}
