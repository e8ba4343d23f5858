/*
 * Signals a failed cryptographic operation and passes either a message with a flag, or a key with
 * arguments, unchanged to KrbException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException {
    private static final long serialVersionUID = -2283426133393447253L;

    public KrbCryptoException(final String message, final boolean literal) {
        super(message, literal);
    }

    public KrbCryptoException(final String key, final Object[] args) {
        super(key, args);
    }
}
