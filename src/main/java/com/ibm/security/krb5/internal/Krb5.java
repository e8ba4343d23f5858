package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Kerberos v5 protocol constants (RFC 4120) and the DER helpers that the
 * message types share: explicitly tagged fields [n] inside a SEQUENCE,
 * optionally under an [APPLICATION n] tag.
 */
public class Krb5 {

    public static final int PVNO = 5;

    /** Error codes of this library, beside those of RFC 4120. */
    public static final int ASN1_BAD_ID = 906;
    public static final int ASN1_MISSING_FIELD = 907;

    /** Resource keys of the RFC 4120 (section 7.5.9) error codes, by code. */
    private static final String[] errorKeys = {
        "KDC_ERR_NONE", "KDC_ERR_NAME_EXP", "KDC_ERR_SERVICE_EXP", "KDC_ERR_BAD_PVNO",
        "KDC_ERR_C_OLD_MAST_KVNO", "KDC_ERR_S_OLD_MAST_KVNO", "KDC_ERR_C_PRINCIPAL_UNKNOWN",
        "KDC_ERR_S_PRINCIPAL_UNKNOWN", "KDC_ERR_PRINCIPAL_NOT_UNIQUE", "KDC_ERR_NULL_KEY",
        "KDC_ERR_CANNOT_POSTDATE", "KDC_ERR_NEVER_VALID", "KDC_ERR_POLICY", "KDC_ERR_BADOPTION",
        "KDC_ERR_ETYPE_NOSUPP", "KDC_ERR_SUMTYPE_NOSUPP", "KDC_ERR_PADATA_TYPE_NOSUPP",
        "KDC_ERR_TRTYPE_NOSUPP", "KDC_ERR_CLIENT_REVOKED", "KDC_ERR_SERVICE_REVOKED",
        "KDC_ERR_TGT_REVOKED", "KDC_ERR_CLIENT_NOTYET", "KDC_ERR_SERVICE_NOTYET",
        "KDC_ERR_KEY_EXPIRED", "KDC_ERR_PREAUTH_FAILED", "KDC_ERR_PREAUTH_REQUIRED",
        "KDC_ERR_SERVER_NOMATCH", "KDC_ERR_MUST_USE_USER2USER", "KDC_ERR_PATH_NOT_ACCEPTED",
        "KDC_ERR_SVC_UNAVAILABLE", null, "KRB_AP_ERR_BAD_INTEGRITY", "KRB_AP_ERR_TKT_EXPIRED",
        "KRB_AP_ERR_TKT_NYV", "KRB_AP_ERR_REPEAT", "KRB_AP_ERR_NOT_US", "KRB_AP_ERR_BADMATCH",
        "KRB_AP_ERR_SKEW", "KRB_AP_ERR_BADADDR", "KRB_AP_ERR_BADVERSION", "KRB_AP_ERR_MSG_TYPE",
        "KRB_AP_ERR_MODIFIED", "KRB_AP_ERR_BADORDER", null, "KRB_AP_ERR_BADKEYVER",
        "KRB_AP_ERR_NOKEY", "KRB_AP_ERR_MUT_FAIL", "KRB_AP_ERR_BADDIRECTION", "KRB_AP_ERR_METHOD",
        "KRB_AP_ERR_BADSEQ", "KRB_AP_ERR_INAPP_CKSUM", "KRB_AP_PATH_NOT_ACCEPTED",
        "KRB_ERR_RESPONSE_TOO_BIG", null, null, null, null, null, null, null, "KRB_ERR_GENERIC",
        "KRB_ERR_FIELD_TOOLONG", "KDC_ERROR_CLIENT_NOT_TRUSTED", "KDC_ERROR_KDC_NOT_TRUSTED",
        "KDC_ERROR_INVALID_SIG", "KDC_ERR_KEY_TOO_WEAK", "KDC_ERR_CERTIFICATE_MISMATCH",
        "KRB_AP_ERR_NO_TGT", "KDC_ERR_WRONG_REALM"
    };

    /** Returns the message key of an RFC 4120 error code, or null for another code. */
    public static String getErrorMessageKey(int code) {
        return code >= 0 && code < errorKeys.length ? errorKeys[code] : null;
    }

    /**
     * Returns the fields of a SEQUENCE of explicitly tagged values, indexed by
     * their tag number; when app is not negative the SEQUENCE must stand under
     * [APPLICATION app]. Each bit n of required marks field n as required.
     */
    public static DerValue[] getFields(DerValue encoding, int app, int count, int required)
        throws Asn1Exception, IOException {
        if (app >= 0) {
            if (!encoding.isApplication((byte)app))
                throw new Asn1Exception(ASN1_BAD_ID);
            encoding = encoding.getData().getDerValue();
        }
        DerValue[] fields = new DerValue[count];
        for (DerValue field : getElements(encoding)) {
            int n = field.getTag() & 0x1F;
            if (n >= count || !field.isContextSpecific((byte)n) || fields[n] != null)
                throw new Asn1Exception(ASN1_BAD_ID);
            fields[n] = field.getData().getDerValue();
        }
        for (int n = 0; n < count; n++) {
            if ((required & (1 << n)) != 0 && fields[n] == null)
                throw new Asn1Exception(ASN1_MISSING_FIELD);
        }
        return fields;
    }

    /** Returns the elements of a SEQUENCE (OF). */
    public static DerValue[] getElements(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence)
            throw new Asn1Exception(ASN1_BAD_ID);
        ArrayList<DerValue> list = new ArrayList<DerValue>();
        DerInputStream in = encoding.getData();
        while (in.available() > 0)
            list.add(in.getDerValue());
        return list.toArray(new DerValue[list.size()]);
    }

    /** Writes the encoded value as the explicitly tagged field [n]; skips a null value. */
    public static void putField(DerOutputStream out, int n, byte[] value) throws IOException {
        if (value != null)
            out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)n), value);
    }

    /** Encodes an INTEGER; a long so that UInt32 values stay unsigned. */
    public static byte[] integer(long value) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(BigInteger.valueOf(value));
        return out.toByteArray();
    }

    /** Encodes an OCTET STRING. */
    public static byte[] octets(byte[] value) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(value);
        return out.toByteArray();
    }

    /** Wraps the values written to body as a SEQUENCE, under [APPLICATION app] when app is not negative. */
    public static byte[] sequence(DerOutputStream body, int app) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        if (app < 0)
            return out.toByteArray();
        DerOutputStream tagged = new DerOutputStream();
        tagged.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)app), out);
        return tagged.toByteArray();
    }
}
