package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random nonces of Kerberos requests (a non-negative 32-bit value).
 */
public final class Nonce {
    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    public static int next() {
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
