package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug property "com.ibm.security.jgss.debug", which names the
 * enabled categories of {@link Debug}.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
