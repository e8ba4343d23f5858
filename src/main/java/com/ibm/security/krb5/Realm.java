/*
 * Wraps a realm name as a string that is checked when built from text, decoded from or encoded to
 * a DER GeneralString, and compared by exact string value.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The realm of a Kerberos principal (RFC 4120 Realm, a KerberosString).
 */
public class Realm {

    private final String realm;

    public Realm(String name) throws RealmException {
        // Rejecting null here keeps toString, equals and hashCode from meeting a null name for
        // realms built from text.
        if (name == null || name.length() == 0)
            throw new RealmException(601, null);
        realm = name;
    }

    public Realm(DerValue encoding) throws Asn1Exception, IOException {
        realm = encoding.getGeneralString();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralString(realm);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return realm;
    }

    @Override
    public boolean equals(Object o) {
        // Comparison is case-sensitive, so EXAMPLE.COM and example.com are different realms.
        return o instanceof Realm && realm.equals(((Realm)o).realm);
    }

    @Override
    public int hashCode() {
        return realm.hashCode();
    }
}
