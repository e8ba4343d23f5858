package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of a ticket request (RFC 4120 KDCOptions), a 32-bit BIT STRING;
 * bit 1 is forwardable, 2 forwarded, 3 proxiable, 4 proxy, 5 allow-postdate,
 * 6 postdated, 8 renewable, 27 renewable-ok, 28 enc-tkt-in-skey, 30 renew, 31 validate.
 */
public class KDCOptions {

    private final boolean[] bits = new boolean[32];

    public KDCOptions() {
    }

    public KDCOptions(DerValue encoding) throws Asn1Exception, IOException {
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
