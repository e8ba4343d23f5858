package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Helpers of the Kerberos mechanism.
 */
public class Krb5Util {

    /** The keys that a keytab holds for a principal, read through the public KeyTab API. */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++)
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        return result;
    }
}
