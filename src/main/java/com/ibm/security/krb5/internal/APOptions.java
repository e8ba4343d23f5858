package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 APOptions), a 32-bit BIT STRING;
 * bit 1 is use-session-key, 2 mutual-required.
 */
public class APOptions extends KerberosFlags {

    public APOptions() {
        super(new boolean[0]);
    }

    public APOptions(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
