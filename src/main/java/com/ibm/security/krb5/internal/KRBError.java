/*
 * Holds an error reply as public mutable fields and converts it to and from DER under [APPLICATION
 * 30]. getPA reads the e-data as pre-authentication data, which PAData.getSaltAndParams and
 * getPreferredEType can search for salt hints. equals and hashCode cover every field, comparing
 * the e-data by content.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * An error message (RFC 4120 KRB-ERROR, [APPLICATION 30]): the error code with the
 * times, principals, text and data that go with it.
 */
public class KRBError {

    public static final int KRB_ERROR = 30;

    public KerberosTime cTime;
    /**
     * This is an Integer because the client microseconds are optional, and null means absent.
     */
    public Integer cuSec;
    public KerberosTime sTime;
    public int suSec;
    public int errorCode;
    public PrincipalName cname;
    public PrincipalName sname;
    public String eText;
    public byte[] eData;

    public KRBError(KerberosTime cTime, Integer cuSec, KerberosTime sTime, int suSec, int errorCode,
                    PrincipalName cname, PrincipalName sname, String eText, byte[] eData) {
        this.cTime = cTime;
        this.cuSec = cuSec;
        this.sTime = sTime;
        this.suSec = suSec;
        this.errorCode = errorCode;
        this.cname = cname;
        this.sname = sname;
        this.eText = eText;
        this.eData = eData;
    }

    public KRBError(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public KRBError(DerValue encoding) throws Asn1Exception, IOException {
        // Mask 0x673 is bits 0, 1, 4, 5, 6, 9 and 10, so version, message type, server time,
        // server microseconds, error code, service realm and service name are required; client
        // time, microseconds, realm, name, text and data may be absent and stay null.
        DerValue[] f = Krb5.getFields(encoding, KRB_ERROR, 13, 0x673);
        cTime = f[2] == null ? null : new KerberosTime(f[2]);
        cuSec = f[3] == null ? null : f[3].getInteger();
        sTime = new KerberosTime(f[4]);
        suSec = f[5].getInteger();
        errorCode = f[6].getInteger();
        // The client realm is optional even when the client name is present, so the name may get a
        // null realm.
        cname = f[8] == null ? null : new PrincipalName(f[8], f[7] == null ? null : new Realm(f[7]));
        sname = new PrincipalName(f[10], new Realm(f[9]));
        eText = f[11] == null ? null : f[11].getGeneralString();
        eData = f[12] == null ? null : f[12].getOctetString();
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The pre-authentication data (METHOD-DATA) that e-data carries, or null when there is no e-data. */
    public PAData[] getPA() throws Asn1Exception, IOException {
        // e-data that is not a SEQUENCE makes Krb5.getElements throw Asn1Exception with
        // ASN1_BAD_ID rather than return null.
        return eData == null ? null : PAData.parseSequence(new DerValue(eData));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(Krb5.PVNO));
        Krb5.putField(out, 1, Krb5.integer(KRB_ERROR));
        Krb5.putField(out, 2, cTime == null ? null : cTime.asn1Encode());
        Krb5.putField(out, 3, cuSec == null ? null : Krb5.integer(cuSec));
        Krb5.putField(out, 4, sTime.asn1Encode());
        Krb5.putField(out, 5, Krb5.integer(suSec));
        Krb5.putField(out, 6, Krb5.integer(errorCode));
        // Field 7 is written only when there is a client name that has a realm, which matches the
        // decoder, since it can produce a name with no realm.
        Krb5.putField(out, 7, cname == null || cname.getRealm() == null ? null : cname.getRealm().asn1Encode());
        Krb5.putField(out, 8, cname == null ? null : cname.asn1Encode());
        Krb5.putField(out, 9, sname.getRealm().asn1Encode());
        Krb5.putField(out, 10, sname.asn1Encode());
        // The text needs its own stream because it is a GeneralString, for which Krb5 has no
        // helper.
        if (eText != null) {
            DerOutputStream text = new DerOutputStream();
            text.putGeneralString(eText);
            Krb5.putField(out, 11, text.toByteArray());
        }
        Krb5.putField(out, 12, eData == null ? null : Krb5.octets(eData));
        return Krb5.sequence(out, KRB_ERROR);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KRBError))
            return false;
        KRBError e = (KRBError)o;
        return errorCode == e.errorCode && suSec == e.suSec && Objects.equals(cTime, e.cTime)
            && Objects.equals(cuSec, e.cuSec) && Objects.equals(sTime, e.sTime) && Objects.equals(cname, e.cname)
            && Objects.equals(sname, e.sname) && Objects.equals(eText, e.eText) && Arrays.equals(eData, e.eData);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares; eData goes through Arrays.hashCode, so
        // equal contents give equal hashes.
        return Objects.hash(cTime, cuSec, sTime, suSec, errorCode, cname, sname, eText) * 31 + Arrays.hashCode(eData);
    }
}
