/*
 * Holds a JavaxSecurityAuthKerberosAccess registered through the setter; if none is set, the
 * getter forces KeyTab class initialization and returns the field, which may still be null.
 */
package com.ibm.security.krb5;

import javax.security.auth.kerberos.KeyTab;

import sun.misc.Unsafe;

public class KerberosSecrets {
	
	public static void setJavaxSecurityAuthKerberosAccess(JavaxSecurityAuthKerberosAccess access)
    {
		KerberosSecrets.access = access;
    }
	
	public static JavaxSecurityAuthKerberosAccess getJavaxSecurityAuthKerberosAccess()
    {
		if (access == null)
			unsafe.ensureClassInitialized(KeyTab.class);
		
		return access;
    }
	
	private static final Unsafe unsafe = Unsafe.getUnsafe();
	private static JavaxSecurityAuthKerberosAccess access;

}
