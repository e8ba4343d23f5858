/*
 * Checks that TargNegToken encodes its result, mechanism OID, response token and MIC as DER and
 * parses them back. It also checks how a system property moves the response token into the MIC
 * slot and that an unknown context tag is refused. The After hook clears the property so it cannot
 * leak into later tests.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.Assert.*;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.After;
import org.junit.Test;

public class TargNegTokenTest {

    private static final String MS_INTEROP = "com.ibm.security.jgss.msinterop";
    private final byte[] response = { 0x60, 0x01, 0x02 };
    private final byte[] mic = { 0x7f, 0x00, (byte) 0x99 };

    @After
    public void interopOff() {
        System.clearProperty(MS_INTEROP);
    }

    private static TargNegToken parse(byte[] encoding) throws Exception {
        return new TargNegToken(new DerInputStream(encoding));
    }

    @Test
    public void encodesAndParsesBack() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        TargNegToken token = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, krb5, response, mic);

        TargNegToken back = parse(token.encode());

        assertEquals(Integer.valueOf(TargNegToken.ACCEPT_INCOMPLETE), back.getNegResult());
        assertEquals(krb5, back.getMechType());
        assertArrayEquals(response, back.getResponseToken());
        assertArrayEquals(mic, back.getMechListMIC());
        assertTrue(back.toString().contains("7F 00 99"));
    }

    @Test
    public void msInteropCarriesResponseTokenInMicSlot() throws Exception {
        // An encoding made with the property set carries the response in the MIC slot. A parser
        // with the property set does not report it as a MIC, while one without the property does.
        System.setProperty(MS_INTEROP, "true");
        byte[] encoding = new TargNegToken(null, null, response, null).encode();
        assertNull(parse(encoding).getMechListMIC());

        System.clearProperty(MS_INTEROP);
        assertArrayEquals(response, parse(encoding).getMechListMIC());
        assertNull(parse(new TargNegToken(null, null, response, null).encode()).getMechListMIC());
    }

    @Test
    public void encodingIsDerAndUnknownTagIsRejected() throws Exception {
        // A bare REJECT: a SEQUENCE of 5 bytes, context tag 0 of 3 bytes, and an ENUMERATED of
        // length 1 holding 2.
        byte[] rejected = { 0x30, 0x05, (byte) 0xa0, 0x03, 0x0a, 0x01, 0x02 };
        assertArrayEquals(rejected, new TargNegToken(TargNegToken.REJECT, null, null, null).encode());
        // The same shape under context tag 5 makes the parser throw IOException.
        assertThrows(IOException.class,
                () -> parse(new byte[] { 0x30, 0x05, (byte) 0xa5, 0x03, 0x04, 0x01, 0x00 }));
    }
}
