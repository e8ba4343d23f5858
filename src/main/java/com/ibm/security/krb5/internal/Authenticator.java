/*
 * Holds the fields of a Kerberos authenticator and converts them to and from DER. Decoding goes
 * through Krb5.getFields, which indexes the [n]-tagged fields found under [APPLICATION 2] and
 * enforces the required ones. asn1Encode writes the fields back in tag order through
 * Krb5.putField, which leaves out each optional field that is null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ (RFC 4120 Authenticator, [APPLICATION 2]): the client with
 * its realm, an optional checksum, the client's time, an optional subkey and sequence number.
 */
public class Authenticator {

    public static final int APP_TAG = 2;

    private final PrincipalName cname;
    private final Checksum cksum;
    private final int cusec;
    private final KerberosTime ctime;
    private final EncryptionKey subKey;
    private final Integer seqNumber;
    private final AuthorizationData authorizationData;

    public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
                         EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public Authenticator(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public Authenticator(DerValue encoding) throws Asn1Exception, IOException {
        // Mask 0x37 is bits 0, 1, 2, 4 and 5, so version, realm, name, cusec and ctime must be
        // present or ASN1_MISSING_FIELD is thrown; checksum, subkey, sequence number and
        // authorization data may be absent and then stay null.
        DerValue[] f = Krb5.getFields(encoding, APP_TAG, 9, 0x37);
        // The client's realm travels as field 1, apart from the name, so it is joined to the name
        // here and taken back from it by asn1Encode.
        cname = new PrincipalName(f[2], new Realm(f[1]));
        cksum = f[3] == null ? null : new Checksum(f[3]);
        cusec = f[4].getInteger();
        ctime = new KerberosTime(f[5]);
        subKey = f[6] == null ? null : new EncryptionKey(f[6]);
        // The sequence number is a UInt32 kept in an int, so 4294967295 reads as -1; asn1Encode
        // masks it back.
        seqNumber = f[7] == null ? null : f[7].getBigInteger().intValue();
        authorizationData = f[8] == null ? null : new AuthorizationData(f[8]);
    }

    public PrincipalName getCname() {
        return cname;
    }

    public Checksum getChecksum() {
        return cksum;
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(Krb5.PVNO));
        Krb5.putField(out, 1, cname.getRealm().asn1Encode());
        Krb5.putField(out, 2, cname.asn1Encode());
        Krb5.putField(out, 3, cksum == null ? null : cksum.asn1Encode());
        Krb5.putField(out, 4, Krb5.integer(cusec));
        Krb5.putField(out, 5, ctime.asn1Encode());
        Krb5.putField(out, 6, subKey == null ? null : subKey.asn1Encode());
        // Masking with 0xFFFFFFFFL writes the int as unsigned, so -1 goes out as 4294967295 rather
        // than as a negative INTEGER.
        Krb5.putField(out, 7, seqNumber == null ? null : Krb5.integer(seqNumber & 0xFFFFFFFFL));
        Krb5.putField(out, 8, authorizationData == null ? null : authorizationData.asn1Encode());
        return Krb5.sequence(out, APP_TAG);
    }
}
