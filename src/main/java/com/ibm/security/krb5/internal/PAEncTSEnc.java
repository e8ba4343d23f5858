/*
 * Holds the pre-authentication timestamp. The no-argument constructor stamps the current time and
 * its microseconds, the DerValue constructor reads both back from the decoded fields, and
 * asn1Encode writes them as fields 0 and 1 of a sequence.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted timestamp of pre-authentication (RFC 4120 PA-ENC-TS-ENC): the client's
 * time and its microseconds.
 */
public class PAEncTSEnc {

    public KerberosTime pATimeStamp;
    public Integer pAUSec;

    /** The current time. */
    public PAEncTSEnc() {
        KerberosTime now = KerberosTime.now();
        pATimeStamp = now;
        pAUSec = now.getMicroSeconds();
    }

    public PAEncTSEnc(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.getFields(encoding, -1, 2, 1);
        pATimeStamp = new KerberosTime(f[0]);
        // The microseconds field may be absent from the encoding, which leaves pAUSec null;
        // asn1Encode then passes null for field 1.
        pAUSec = f[1] == null ? null : f[1].getInteger();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, pATimeStamp.asn1Encode());
        Krb5.putField(out, 1, pAUSec == null ? null : Krb5.integer(pAUSec));
        return Krb5.sequence(out, -1);
    }
}
