/*
 * Carries the three parts of an AP-REQ: the options, the ticket and the encrypted authenticator.
 * Instances are built from parts or decoded from DER under application tag 14. asn1Encode writes
 * the protocol version and message type first, then the three parts as fields [2] to [4].
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An application request (RFC 4120 AP-REQ, [APPLICATION 14]): options, the ticket and
 * the authenticator encrypted in the ticket's session key.
 */
public class APReq {

    public static final int KRB_AP_REQ = 14;

    private final APOptions apOptions;
    private final Ticket ticket;
    private final EncryptedData authenticator;

    public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
        // Null options become an empty APOptions, so asn1Encode always has a value to write in
        // field [2].
        this.apOptions = options == null ? new APOptions() : options;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public APReq(DerValue encoding) throws Asn1Exception, IOException {
        // 31 sets bits 0 to 4, one for each field. Fields [0] and [1], the protocol version and
        // message type, are read past and not kept.
        DerValue[] f = Krb5.getFields(encoding, KRB_AP_REQ, 5, 31);
        apOptions = new APOptions(f[2]);
        ticket = new Ticket(f[3]);
        authenticator = new EncryptedData(f[4]);
    }

    public Ticket getTicket() {
        return ticket;
    }

    public EncryptedData getAuthenticator() {
        return authenticator;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(Krb5.PVNO));
        Krb5.putField(out, 1, Krb5.integer(KRB_AP_REQ));
        Krb5.putField(out, 2, apOptions.asn1Encode());
        Krb5.putField(out, 3, ticket.asn1Encode());
        Krb5.putField(out, 4, authenticator.asn1Encode());
        return Krb5.sequence(out, KRB_AP_REQ);
    }
}
