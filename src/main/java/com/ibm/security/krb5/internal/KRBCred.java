/*
 * Holds the tickets and the encrypted part of a credential-forwarding message and converts them to
 * and from DER under [APPLICATION 22]. The encrypted part is only carried; nothing here decrypts
 * it.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A message that forwards credentials (RFC 4120 KRB-CRED, [APPLICATION 22]): the tickets
 * and the part that carries their keys, encrypted.
 */
public class KRBCred {

    public static final int KRB_CRED = 22;

    private final Ticket[] tickets;
    private final EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        // Cloning means later changes to the caller's array do not change the message; a null
        // array throws NullPointerException.
        this.tickets = tickets.clone();
        this.encPart = encPart;
    }

    public KRBCred(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public KRBCred(DerValue encoding) throws Asn1Exception, IOException {
        // Mask 15 requires all four fields: version, message type, tickets and encrypted part.
        DerValue[] f = Krb5.getFields(encoding, KRB_CRED, 4, 15);
        DerValue[] elements = Krb5.getElements(f[2]);
        tickets = new Ticket[elements.length];
        for (int i = 0; i < elements.length; i++)
            tickets[i] = new Ticket(elements[i]);
        encPart = new EncryptedData(f[3]);
    }

    public EncryptedData getEncPart() {
        return encPart;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(Krb5.PVNO));
        // 22 serves both as the msg-type value here and as the application tag wrapped around the
        // whole message at the end.
        Krb5.putField(out, 1, Krb5.integer(KRB_CRED));
        DerOutputStream list = new DerOutputStream();
        for (Ticket ticket : tickets)
            list.write(ticket.asn1Encode());
        Krb5.putField(out, 2, Krb5.sequence(list, -1));
        Krb5.putField(out, 3, encPart.asn1Encode());
        return Krb5.sequence(out, KRB_CRED);
    }
}
