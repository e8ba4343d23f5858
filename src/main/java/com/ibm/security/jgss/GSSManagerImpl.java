package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The GSS-API mechanisms this library provides.
 */
public class GSSManagerImpl {

    /** The Kerberos v5 mechanism, RFC 1964. */
    public static final Oid MECH_TYPE_KRB5;

    static {
        try {
            MECH_TYPE_KRB5 = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private GSSManagerImpl() {
    }
}
