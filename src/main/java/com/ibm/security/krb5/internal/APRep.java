/*
 * Holds the encrypted part of an AP-REP, decoding it from bytes or DER and encoding it under
 * application tag 15 with the protocol version and message type ahead of it.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An application reply (RFC 4120 AP-REP, [APPLICATION 15]): the part encrypted in the session key.
 */
public class APRep {

    public static final int KRB_AP_REP = 15;

    private final EncryptedData encPart;

    public APRep(EncryptedData encPart) {
        this.encPart = encPart;
    }

    public APRep(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public APRep(DerValue encoding) throws Asn1Exception, IOException {
        // Three fields, [0] pvno, [1] msg-type and [2] enc-part; 7 sets one bit for each of them.
        // Only enc-part at f[2] is kept.
        DerValue[] f = Krb5.getFields(encoding, KRB_AP_REP, 3, 7);
        encPart = new EncryptedData(f[2]);
    }

    public EncryptedData getEncPart() {
        return encPart;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(Krb5.PVNO));
        Krb5.putField(out, 1, Krb5.integer(KRB_AP_REP));
        Krb5.putField(out, 2, encPart.asn1Encode());
        return Krb5.sequence(out, KRB_AP_REP);
    }
}
