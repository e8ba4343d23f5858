package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 TicketFlags), a 32-bit BIT STRING; bit 1 is forwardable,
 * 2 forwarded, 3 proxiable, 4 proxy, 5 may-postdate, 6 postdated, 7 invalid, 8 renewable,
 * 9 initial, 10 pre-authent, 11 hw-authent. Bits 1 to 8 stand where the KDCOptions that ask
 * for them stand.
 */
public class TicketFlags {

    private final boolean[] bits = new boolean[32];

    public TicketFlags(boolean[] flags) {
        System.arraycopy(flags, 0, bits, 0, Math.min(flags.length, bits.length));
    }

    public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
        this(encoding.getUnalignedBitString());
    }

    public boolean get(int bit) {
        return bits[bit];
    }

    public boolean[] toBooleanArray() {
        return bits.clone();
    }

    /** Whether the ticket has each of the flags 1 to 8 that the options ask for. */
    public boolean match(LoginOptions options) {
        for (int i = 1; i <= 8; i++) {
            if (options.get(i) && !bits[i])
                return false;
        }
        return true;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putUnalignedBitString(bits);
        return out.toByteArray();
    }
}
