/*
 * Writes values with DerOutputStream, compares exact bytes where given, and reads them back with
 * DerInputStream; malformed input must raise IOException.
 */
package com.ibm.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Date;

import org.junit.Test;

public class DerValueTest {

    @Test
    public void nestedSequenceRoundTrip() throws IOException {
        DerOutputStream inner = new DerOutputStream();
        inner.putGeneralString("x");
        byte[] big = new byte[300];
        big[299] = 7;
        DerOutputStream oct = new DerOutputStream();
        oct.putOctetString(big);
        DerOutputStream out = new DerOutputStream();
        out.putSequence(new DerValue[] {
            new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), inner.toByteArray()),
            new DerValue(oct.toByteArray()) });
        byte[] enc = out.toByteArray();
        // Content is 5 bytes for the context value plus 304 for the octet string (04 82 01 2C and
        // 300 bytes), 309 in all, so the length takes the two-byte form 0x82.
        assertEquals(0x82, enc[1] & 0xFF);
        DerValue[] seq = new DerInputStream(enc).getSequence(2);
        assertEquals(2, seq.length);
        assertTrue(seq[0].isContextSpecific((byte)1));
        assertEquals("x", seq[0].getData().getGeneralString());
        assertArrayEquals(big, seq[1].getOctetString());
    }

    @Test
    public void integerTwosComplement() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(128);
        out.putInteger(-129);
        // 128 needs a leading zero byte because 0x80 alone reads as negative; -129 is 0xFF7F since
        // one byte stops at -128.
        assertArrayEquals(new byte[] { 2, 2, 0, (byte)0x80, 2, 2, (byte)0xFF, 0x7F },
            out.toByteArray());
        DerInputStream in = new DerInputStream(out.toByteArray());
        assertEquals(128, in.getInteger());
        assertEquals(-129, in.getInteger());
        // -1 shows the two integers used up the buffer exactly.
        assertEquals(-1, in.peekByte());
    }

    @Test
    public void oidMultiByteArc() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOID(new ObjectIdentifier("1.2.840.113554.1.2.2"));
        byte[] enc = out.toByteArray();
        // 0x2A is 40*1+2; 840 is 6*128+72, giving 0x86 0x48; 113554 is 6*16384+119*128+18, giving
        // 0x86 0xF7 0x12, high bit on every byte but an arc's last.
        assertArrayEquals(new byte[] { 6, 9, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x12, 1, 2, 2 }, enc);
        assertEquals("1.2.840.113554.1.2.2", new DerInputStream(enc).getOID().toString());
    }

    @Test
    public void timeAndBits() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(new Date(86400000L));
        out.putUnalignedBitString(new boolean[] { false, true });
        byte[] enc = out.toByteArray();
        // 86400000 ms is one day past the epoch; offset 2 skips tag and length.
        assertEquals("19700102000000Z", new String(enc, 2, 15, "US-ASCII"));
        DerInputStream in = new DerInputStream(enc);
        assertEquals(86400000L, in.getGeneralizedTime().getTime());
        boolean[] bits = in.getDerValue().getUnalignedBitString();
        // The array read back is longer than the two bits written, so only the first three
        // positions are checked.
        assertEquals(32, bits.length);
        assertTrue(bits[1] && !bits[0] && !bits[2]);
    }

    @Test
    public void badInputFails() {
        // Length 5 with two content bytes, a two-byte length with one byte present, a tag alone,
        // and an integer tag where an octet string is read.
        byte[][] bad = { { 4, 5, 1, 2 }, { 4, (byte)0x82, 1 }, { 4 }, { 2, 1, 1 } };
        for (byte[] b : bad) {
            try {
                new DerInputStream(b).getOctetString();
                fail();
            } catch (IOException expected) {
            }
        }
    }
}
