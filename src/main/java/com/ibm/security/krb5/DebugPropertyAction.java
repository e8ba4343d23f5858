package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the debug property "com.ibm.security.krb5.debug", which names the
 * enabled categories of {@link Krb5Debug}.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
