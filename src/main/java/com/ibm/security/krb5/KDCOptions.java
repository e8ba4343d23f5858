package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of a ticket request (RFC 4120 KDCOptions), a 32-bit BIT STRING;
 * bit 1 is forwardable, 2 forwarded, 3 proxiable, 4 proxy, 5 allow-postdate,
 * 6 postdated, 8 renewable, 27 renewable-ok, 28 enc-tkt-in-skey, 30 renew, 31 validate.
 */
public class KDCOptions extends KerberosFlags {

    public KDCOptions() {
        super(new boolean[0]);
    }

    public KDCOptions(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
