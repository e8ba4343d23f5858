/*
 * Models an AS-REQ with public, writable fields, built from parts or decoded from DER under
 * application tag 10. asn1Encode writes the protocol version, message type, optional
 * pre-authentication list and request body as fields [1] to [4].
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An initial ticket request (RFC 4120 AS-REQ, [APPLICATION 10] KDC-REQ): the
 * pre-authentication data and the request body.
 */
public class ASReq {

    public static final int KRB_AS_REQ = 10;

    public int pvno = Krb5.PVNO;
    public int msgType = KRB_AS_REQ;
    public PAData[] paData;
    public KDCReqBody reqBody;

    public ASReq(PAData[] paData, KDCReqBody body) {
        this.paData = paData;
        this.reqBody = body;
    }

    public ASReq(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public ASReq(DerValue encoding) throws Asn1Exception, IOException {
        // KDC-REQ numbers its fields from [1]. 0x16 sets bits 1, 2 and 4, which are every field
        // except padata at [3].
        DerValue[] f = Krb5.getFields(encoding, KRB_AS_REQ, 5, 0x16);
        pvno = f[1].getInteger();
        msgType = f[2].getInteger();
        paData = PAData.parseSequence(f[3]);
        reqBody = new KDCReqBody(f[4]);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 1, Krb5.integer(pvno));
        Krb5.putField(out, 2, Krb5.integer(msgType));
        // With null paData, field [3] is left out entirely; an empty array instead writes an empty
        // SEQUENCE.
        if (paData != null) {
            DerOutputStream pas = new DerOutputStream();
            for (PAData pa : paData)
                pas.write(pa.asn1Encode());
            Krb5.putField(out, 3, Krb5.sequence(pas, -1));
        }
        Krb5.putField(out, 4, reqBody.asn1Encode());
        return Krb5.sequence(out, KRB_AS_REQ);
    }
}
