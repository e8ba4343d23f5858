/*
 * Holds a list of authorization entries, decoding each SEQUENCE element into an
 * AuthorizationDataEntry and encoding them back, in the same order, inside a plain SEQUENCE.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Authorization data (RFC 4120 AuthorizationData), a sequence of typed entries.
 */
public class AuthorizationData {

    private final AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        // The array is cloned here and in getEntries so callers cannot change which entries this
        // holds; the entry objects themselves are shared.
        this.entries = entries.clone();
    }

    public AuthorizationData(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] elements = Krb5.getElements(encoding);
        entries = new AuthorizationDataEntry[elements.length];
        for (int i = 0; i < elements.length; i++)
            entries[i] = new AuthorizationDataEntry(elements[i]);
    }

    public AuthorizationDataEntry[] getEntries() {
        return entries.clone();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        for (AuthorizationDataEntry entry : entries)
            out.write(entry.asn1Encode());
        // -1 means no application tag; an empty array gives an empty SEQUENCE.
        return Krb5.sequence(out, -1);
    }
}
