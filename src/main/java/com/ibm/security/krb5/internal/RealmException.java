package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm that is missing or not valid.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 6311716950962359466L;

    public RealmException(int code, String message) {
        super(code, message, true);
    }
}
