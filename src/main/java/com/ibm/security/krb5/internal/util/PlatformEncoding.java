package com.ibm.security.krb5.internal.util;

/**
 * Tells whether strings are turned into bytes with the platform's encoding,
 * as the system property com.ibm.security.krb5.platformEncoding set to true asks.
 */
public final class PlatformEncoding {

    private PlatformEncoding() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean("com.ibm.security.krb5.platformEncoding");
    }
}
