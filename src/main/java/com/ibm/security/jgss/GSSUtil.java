package com.ibm.security.jgss;

/**
 * Interoperability switches, read from system properties.
 */
public class GSSUtil {

    private GSSUtil() {
    }

    /**
     * True when "com.ibm.security.jgss.msinterop" is "true": SPNEGO tokens
     * follow Microsoft's use of the mechListMIC field.
     */
    public static boolean useMSInterop() {
        return Boolean.getBoolean("com.ibm.security.jgss.msinterop");
    }

    /**
     * True when "com.ibm.security.jgss.rfc2478" is "true": tokens follow
     * RFC 2478 rather than its successor.
     */
    public static boolean is2478Behavior() {
        return Boolean.getBoolean("com.ibm.security.jgss.rfc2478");
    }
}
