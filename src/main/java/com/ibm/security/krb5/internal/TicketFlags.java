package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 TicketFlags), a 32-bit BIT STRING; bit 1 is forwardable,
 * 2 forwarded, 3 proxiable, 4 proxy, 5 may-postdate, 6 postdated, 7 invalid, 8 renewable,
 * 9 initial, 10 pre-authent, 11 hw-authent. Bits 1 to 8 stand where the KDCOptions that ask
 * for them stand.
 */
public class TicketFlags extends KerberosFlags {

    public TicketFlags(boolean[] flags) {
        super(flags);
    }

    public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }

    /** Whether the ticket has each of the flags 1 to 8 that the options ask for. */
    public boolean match(LoginOptions options) {
        for (int i = 1; i <= 8; i++) {
            if (options.get(i) && !get(i))
                return false;
        }
        return true;
    }
}
