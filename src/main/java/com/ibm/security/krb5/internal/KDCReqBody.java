/*
 * Holds the body of a ticket request as public mutable fields and converts it to and from DER
 * through the Krb5 field helpers. Both principals share the single realm in field 2. Decoding
 * gives that realm to cname and sname alike, and encoding takes it from cname, or from sname when
 * there is no cname. Optional fields that are null are left out of the encoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The body of a ticket request (RFC 4120 KDC-REQ-BODY). The realm of the request is the
 * client's (the service's when there is no client); the nonce is a UInt32.
 */
public class KDCReqBody {

    public KDCOptions kdcOptions;
    public PrincipalName cname;
    public PrincipalName sname;
    public KerberosTime from;
    public KerberosTime till;
    public KerberosTime rtime;
    public int nonce;
    public int[] eType;
    public HostAddresses addresses;
    public EncryptedData encAuthorizationData;
    public Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
                      KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes, HostAddresses addresses,
                      EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.kdcOptions = options;
        this.cname = cname;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eType = eTypes;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public KDCReqBody(DerValue encoding) throws Asn1Exception, IOException {
        // Mask 0x1A5 is bits 0, 2, 5, 7 and 8, so options, realm, till, nonce and the encryption
        // types are required; every other field may be absent.
        DerValue[] f = Krb5.getFields(encoding, -1, 12, 0x1A5);
        Realm realm = new Realm(f[2]);
        kdcOptions = new KDCOptions(f[0]);
        cname = f[1] == null ? null : new PrincipalName(f[1], realm);
        sname = f[3] == null ? null : new PrincipalName(f[3], realm);
        from = f[4] == null ? null : new KerberosTime(f[4]);
        till = new KerberosTime(f[5]);
        rtime = f[6] == null ? null : new KerberosTime(f[6]);
        // The nonce is a UInt32 kept in an int, so 4294967294 reads as -2; asn1Encode masks it
        // back to 4294967294.
        nonce = f[7].getBigInteger().intValue();
        // The encryption types keep their order from the wire, and asn1Encode writes them in the
        // same order.
        DerValue[] types = Krb5.getElements(f[8]);
        eType = new int[types.length];
        for (int i = 0; i < types.length; i++)
            eType[i] = types[i].getInteger();
        addresses = f[9] == null ? null : new HostAddresses(f[9]);
        encAuthorizationData = f[10] == null ? null : new EncryptedData(f[10]);
        // Without field 11, additionalTickets stays null rather than empty.
        if (f[11] != null) {
            DerValue[] tickets = Krb5.getElements(f[11]);
            additionalTickets = new Ticket[tickets.length];
            for (int i = 0; i < tickets.length; i++)
                additionalTickets[i] = new Ticket(tickets[i]);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        // At least one of cname and sname must be set; with neither, reading the realm on the next
        // lines throws NullPointerException.
        PrincipalName named = cname != null ? cname : sname;
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, kdcOptions.asn1Encode());
        Krb5.putField(out, 1, cname == null ? null : cname.asn1Encode());
        Krb5.putField(out, 2, named.getRealm().asn1Encode());
        Krb5.putField(out, 3, sname == null ? null : sname.asn1Encode());
        Krb5.putField(out, 4, from == null ? null : from.asn1Encode());
        Krb5.putField(out, 5, till.asn1Encode());
        Krb5.putField(out, 6, rtime == null ? null : rtime.asn1Encode());
        // Masking with 0xFFFFFFFFL writes a negative int as its unsigned value, for example -2 as
        // 4294967294.
        Krb5.putField(out, 7, Krb5.integer(nonce & 0xFFFFFFFFL));
        DerOutputStream types = new DerOutputStream();
        for (int type : eType)
            types.write(Krb5.integer(type));
        Krb5.putField(out, 8, Krb5.sequence(types, -1));
        Krb5.putField(out, 9, addresses == null ? null : addresses.asn1Encode());
        Krb5.putField(out, 10, encAuthorizationData == null ? null : encAuthorizationData.asn1Encode());
        // A null array leaves field 11 out, while an empty array writes an empty SEQUENCE, so the
        // two differ on the wire.
        if (additionalTickets != null) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket ticket : additionalTickets)
                tickets.write(ticket.asn1Encode());
            Krb5.putField(out, 11, Krb5.sequence(tickets, -1));
        }
        return Krb5.sequence(out, -1);
    }
}
