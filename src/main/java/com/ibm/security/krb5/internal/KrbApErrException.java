package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An error of the application exchange (the KRB_AP_ERR codes of RFC 4120), such as a failed integrity check.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = -7334620307862473547L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(code, key, args);
    }
}
