/*
 * One typed block of authorization data, read from and written to a SEQUENCE of [0] INTEGER type
 * and [1] OCTET STRING data.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One element of AuthorizationData (RFC 4120): its type and data.
 */
public class AuthorizationDataEntry {

    public int adType;
    /**
     * The array is kept as given, not copied, and stays publicly writable.
     */
    public byte[] adData;

    public AuthorizationDataEntry(int adType, byte[] adData) {
        this.adType = adType;
        this.adData = adData;
    }

    public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
        // No application tag and two fields; mask 3 makes both type and data required.
        DerValue[] f = Krb5.getFields(encoding, -1, 2, 3);
        adType = f[0].getInteger();
        adData = f[1].getOctetString();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(adType));
        Krb5.putField(out, 1, Krb5.octets(adData));
        return Krb5.sequence(out, -1);
    }
}
