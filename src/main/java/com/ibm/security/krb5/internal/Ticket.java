/*
 * Builds a ticket either from a service name and an already encrypted part, keeping the version at
 * Krb5.PVNO, or by decoding DER. asn1Encode writes the version, realm, name and encrypted part as
 * fields 0 to 3 of an application-1 sequence.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A ticket (RFC 4120 Ticket, [APPLICATION 1]): the service principal with its realm,
 * and the part encrypted in the service's key.
 */
public class Ticket {

    public int tkt_vno = Krb5.PVNO;
    public PrincipalName sname;
    public EncryptedData encPart;

    public Ticket(PrincipalName sname, EncryptedData encPart) {
        this.sname = sname;
        this.encPart = encPart;
    }

    public Ticket(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public Ticket(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.getFields(encoding, 1, 4, 15);
        tkt_vno = f[0].getInteger();
        // The realm in field 1 and the name in field 2 are joined into one PrincipalName;
        // asn1Encode splits them again through getRealm, so the realm is written ahead of the
        // name.
        sname = new PrincipalName(f[2], new Realm(f[1]));
        encPart = new EncryptedData(f[3]);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(tkt_vno));
        Krb5.putField(out, 1, sname.getRealm().asn1Encode());
        Krb5.putField(out, 2, sname.asn1Encode());
        Krb5.putField(out, 3, encPart.asn1Encode());
        return Krb5.sequence(out, 1);
    }
}
