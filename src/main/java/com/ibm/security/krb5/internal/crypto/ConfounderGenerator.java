/*
 * Supplies fresh arrays of n random bytes from one SecureRandom shared by all callers; Aes128EType
 * takes its block-sized confounder from it.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders that start each encrypted message (RFC 3961).
 */
public final class ConfounderGenerator {
    private static final SecureRandom random = new SecureRandom();

    private ConfounderGenerator() {
    }

    public static byte[] generate(final int n) {
        final byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
