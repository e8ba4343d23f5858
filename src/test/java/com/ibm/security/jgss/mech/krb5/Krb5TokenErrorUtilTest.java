/*
 * Checks that Krb5TokenErrorUtil recognises a framed KRB-ERROR found at an offset inside a larger
 * buffer and reads its code, text and error data. It also checks that an AP-REP token is answered
 * as no error and that an unknown identifier makes the constructor throw.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import java.util.Arrays;

import org.junit.Test;

public class Krb5TokenErrorUtilTest {

    @Test
    public void readsErrorTokenFields() throws Exception {
        KRBError err = new KRBError(null, null, KerberosTime.now(), 0, 37, null,
            new PrincipalName("host/localhost@SECURITY.TEST"), "skew", new byte[] {1, 2});
        byte[] token = new Krb5Token2(1, err).toBytes();
        // Three bytes of padding in front of the token make the offset argument matter, because
        // reading from index 0 would start at the wrong place.
        byte[] buffer = new byte[token.length + 3];
        System.arraycopy(token, 0, buffer, 3, token.length);

        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(buffer, 3, token.length);
        assertTrue(util.isErrorToken());
        assertEquals(37, util.getErrorCode());
        assertEquals("skew", util.getErrorString());
        assertArrayEquals(new byte[] {1, 2}, util.getEData());
    }

    @Test
    public void otherTokensAreNoErrorTokens() throws Exception {
        byte[] token = new Krb5Token2(1, new APRep(new EncryptedData(18, null, new byte[20]))).toBytes();
        assertFalse(new Krb5TokenErrorUtil(token, 0, token.length).isErrorToken());
        // A first byte of 9 followed by three zeros matches no known identifier, so the
        // constructor throws.
        byte[] unknown = Arrays.copyOf(new byte[] {9}, 4);
        assertThrows(Exception.class, () -> new Krb5TokenErrorUtil(unknown, 0, unknown.length));
    }
}
