package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Pre-authentication data (RFC 4120 PA-DATA): its type and value, and the reading of
 * the salt hints a KDC sends in PA-ETYPE-INFO2 (19) and PA-ETYPE-INFO (11).
 */
public class PAData {

    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    public int type;
    public byte[] value;

    /** The salt (null when the default) and string-to-key parameters the KDC gives for an encryption type. */
    public static class SaltAndParams {
        public String salt;
        public byte[] params;

        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public PAData(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.getFields(encoding, -1, 3, 6);
        type = f[1].getInteger();
        value = f[2].getOctetString();
    }

    /** Reads a SEQUENCE OF PA-DATA (METHOD-DATA); null stays null. */
    public static PAData[] parseSequence(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding == null)
            return null;
        DerValue[] elements = Krb5.getElements(encoding);
        PAData[] pas = new PAData[elements.length];
        for (int i = 0; i < elements.length; i++)
            pas[i] = new PAData(elements[i]);
        return pas;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 1, Krb5.integer(type));
        Krb5.putField(out, 2, Krb5.octets(value));
        return Krb5.sequence(out, -1);
    }

    /** Returns the entries of the first ETYPE-INFO2, else of the first ETYPE-INFO, each by field number; or null. */
    private static DerValue[][] getETypeInfo(PAData[] pas) throws Asn1Exception, IOException {
        for (int type : new int[] { PA_ETYPE_INFO2, PA_ETYPE_INFO }) {
            for (int j = 0; pas != null && j < pas.length; j++) {
                PAData pa = pas[j];
                if (pa.type == type) {
                    DerValue[] elements = Krb5.getElements(new DerValue(pa.value));
                    DerValue[][] entries = new DerValue[elements.length][];
                    for (int i = 0; i < elements.length; i++)
                        entries[i] = Krb5.getFields(elements[i], -1, 3, 1);
                    return entries;
                }
            }
        }
        return null;
    }

    /** The salt and parameters the KDC gives for eType, or null when it names no such type. */
    public static SaltAndParams getSaltAndParams(int eType, PAData[] pas) throws Asn1Exception, IOException {
        DerValue[][] entries = getETypeInfo(pas);
        for (int i = 0; entries != null && i < entries.length; i++) {
            DerValue[] f = entries[i];
            if (f[0].getInteger() == eType) {
                String salt = f[1] == null ? null : f[1].getTag() == DerValue.tag_OctetString
                    ? new String(f[1].getOctetString(), StandardCharsets.UTF_8) : f[1].getGeneralString();
                return new SaltAndParams(salt, f[2] == null ? null : f[2].getOctetString());
            }
        }
        return null;
    }

    /** The encryption type the KDC lists first, or defaultEType when it lists none. */
    public static int getPreferredEType(PAData[] pas, int defaultEType) throws Asn1Exception, IOException {
        DerValue[][] entries = getETypeInfo(pas);
        return entries == null || entries.length == 0 ? defaultEType : entries[0][0].getInteger();
    }
}
