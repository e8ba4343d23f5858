package com.ibm.security.krb5;

/**
 * Access to internals of javax.security.auth.kerberos, handed over through
 * KerberosSecrets by the class that grants it.
 */
public interface JavaxSecurityAuthKerberosAccess {
}
