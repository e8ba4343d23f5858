/*
 * Builds PA-ETYPE-INFO (type 11) and PA-ETYPE-INFO2 (type 19) lists in DER, carries them as the
 * e-data of a KRBError, and decodes that error again before reading the salts. The lookup prefers
 * the INFO2 entry for an etype over an INFO entry, and falls back to the given etype when no hint
 * exists.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.*;

import com.ibm.security.util.DerOutputStream;

import org.junit.Test;

/** The salt hints of PA-ETYPE-INFO2 and PA-ETYPE-INFO that the AS exchange reads from a KRB-ERROR. */
public class PADataTest {

    /**
     * Each entry is a SEQUENCE of [0] etype and [1] salt, and the caller supplies the salt already
     * encoded.
     */
    private static byte[] entry(int eType, byte[] salt) throws Exception {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(eType));
        Krb5.putField(out, 1, salt);
        return Krb5.sequence(out, -1);
    }

    private static PAData info(int type, byte[]... entries) throws Exception {
        DerOutputStream out = new DerOutputStream();
        for (byte[] entry : entries)
            out.write(entry);
        return new PAData(type, Krb5.sequence(out, -1));
    }

    @Test
    public void readsSaltsOfEtypeInfo2BeforeEtypeInfo() throws Exception {
        DerOutputStream salt = new DerOutputStream();
        // The INFO2 salt is a GeneralString, while the INFO salt below is an OCTET STRING,
        // matching the two formats.
        salt.putGeneralString("REALMbob");
        DerOutputStream methodData = new DerOutputStream();
        // Both lists name etype 18, with different salts, so the result shows which list wins.
        methodData.write(info(11, entry(18, Krb5.octets("OLD".getBytes()))).asn1Encode());
        methodData.write(info(19, entry(18, salt.toByteArray()), entry(17, null)).asn1Encode());
        KRBError error = new KRBError(null, null, KerberosTime.now(), 0, 25, null,
            new com.ibm.security.krb5.PrincipalName("krbtgt/R@R"), null, Krb5.sequence(methodData, -1));
        PAData[] pas = new KRBError(error.asn1Encode()).getPA();
        assertEquals("REALMbob", PAData.getSaltAndParams(18, pas).salt);
        // Etype 17 is listed without a salt and so gives a result with a null salt, while the
        // unlisted etype 23 gives no result at all.
        assertNull(PAData.getSaltAndParams(17, pas).salt);
        assertNull(PAData.getSaltAndParams(23, pas));
        // Hints name 18, the first INFO2 entry, so the fallback 23 is used only when no hints are
        // given.
        assertEquals(18, PAData.getPreferredEType(pas, 23));
        PAData[] old = { info(11, entry(17, Krb5.octets("OLD".getBytes()))) };
        assertEquals("OLD", PAData.getSaltAndParams(17, old).salt);
        assertEquals(17, PAData.getPreferredEType(old, 23));
        assertEquals(23, PAData.getPreferredEType(null, 23));
    }
}
