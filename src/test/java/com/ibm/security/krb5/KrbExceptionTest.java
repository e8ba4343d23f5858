/*
 * Checks the mapping from Kerberos error codes to names, the form of getMessage and toString for
 * known and unknown codes, and the equality rule of KrbException, which compares the code together
 * with any attached KRBError by content. An Asn1Exception raised while decoding is checked to
 * carry a positive code and to compare equal by that code.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.*;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import org.junit.Test;

/** Kerberos errors, their messages and equality. */
public class KrbExceptionTest {

    /**
     * The fixed time and code mean that two errors made here differ only in their text.
     */
    private static KRBError error(String text) throws Exception {
        PrincipalName tgs = PrincipalName.tgsService("R.TEST", "R.TEST");
        PrincipalName client = new PrincipalName(1, new String[] { "alice" }, new Realm("R.TEST"));
        return new KRBError(null, null, new KerberosTime(1700000000000L), 0, 25, client, tgs, text, null);
    }

    @Test
    public void codeGivesItsMessage() {
        KrbException e = new KrbException(6);
        assertEquals(6, e.returnCode());
        assertEquals("KDC_ERR_C_PRINCIPAL_UNKNOWN", e.getMessage());
        assertEquals("KDC_ERR_C_PRINCIPAL_UNKNOWN", e.returnCodeMessage());
        // The static lookup gives a name without building an exception.
        assertEquals("KDC_ERR_WRONG_REALM", KrbException.errorMessage(68));
        assertTrue(e.toString().contains("6 KDC_ERR_C_PRINCIPAL_UNKNOWN"));
        // A code with no name gives a null message, but toString still shows the number.
        KrbException other = new KrbException(909);
        assertNull(other.getMessage());
        assertTrue(other.toString().contains("909"));
        assertNull(KrbException.errorMessage(30));
    }

    @Test
    public void equalityTakesTheCodeAndTheError() throws Exception {
        KRBError sent = error("preauth");
        // Decoding its own encoding gives a distinct object, so equality and hashCode must compare
        // content, not identity.
        KRBError received = new KRBError(sent.asn1Encode());
        assertEquals(new KrbException(25, sent), new KrbException(25, received));
        assertEquals(new KrbException(25, sent).hashCode(), new KrbException(25, received).hashCode());
        assertSame(received, new KrbException(25, received).getError());
        assertEquals(new KrbException(24), new KrbException(24));
        assertFalse(new KrbException(24).equals(new KrbException(25)));
        // An exception with an error and one without are unequal in both directions.
        assertFalse(new KrbException(25, sent).equals(new KrbException(25)));
        assertFalse(new KrbException(25).equals(new KrbException(25, sent)));
        assertFalse(new KrbException(25, sent).equals(new KrbException(25, error("other"))));
    }

    @Test
    public void asn1ExceptionCarriesItsCode() {
        try {
            // An empty DER SEQUENCE lacks the fields a KRB-ERROR needs, so decoding must fail with
            // an Asn1Exception and not with a plain IOException.
            new KRBError(new byte[] { 0x30, 0 });
            fail();
        } catch (Asn1Exception e) {
            assertTrue(e.returnCode() > 0);
            assertEquals(new Asn1Exception(e.returnCode()), e);
        } catch (java.io.IOException e) {
            fail(e.toString());
        }
    }
}
