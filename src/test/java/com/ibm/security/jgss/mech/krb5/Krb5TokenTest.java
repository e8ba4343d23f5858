/*
 * Exercises the framing and integer helpers of Krb5Token through an anonymous subclass whose
 * toBytes and createChild return null, because only buildToken and the static readers are tested.
 * buildToken wraps an inner token in the GSS header with the mechanism OID. parseMechToken and
 * readMechToken strip that header again, from an array slice or from a stream.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.*;

import com.ibm.security.jgss.TokenHeader;

import java.io.ByteArrayInputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class Krb5TokenTest {

    private static final Krb5Token TOKEN = new Krb5Token() {
        byte[] toBytes() {
            return null;
        }

        Krb5Token createChild() {
            return null;
        }
    };

    private final byte[] inner = { 1, 2, 0, 4 };

    @Test
    public void framesMechTokenAndReadsItBack() throws Exception {
        byte[] framed = TOKEN.buildToken(inner);
        // 0x60 opens the frame and 0x0f counts the 15 bytes after it. Those are tag 06 and length
        // 09, the nine OID bytes, and finally the four inner bytes.
        assertArrayEquals(new byte[] { 0x60, 0x0f, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x12, 0x01, 0x02, 0x02, 1, 2, 0, 4 }, framed);

        byte[] buffer = new byte[framed.length + 3];
        // The frame sits at offset 2 with one spare byte after it. This checks that both readers
        // respect the start offset and that the stream reader stops at the frame's own length.
        System.arraycopy(framed, 0, buffer, 2, framed.length);
        assertArrayEquals(inner, Krb5Token.parseMechToken(buffer, 2, framed.length));
        ByteArrayInputStream in = new ByteArrayInputStream(buffer, 2, buffer.length - 2);
        assertArrayEquals(inner, Krb5Token.readMechToken(in));
        assertEquals(1, in.available());

        byte[] big = TOKEN.buildToken(new byte[300]);
        // 300 inner bytes plus 11 header bytes exceed one length byte. The length therefore takes
        // the long form: 0x82 followed by two length bytes.
        assertEquals((byte) 0x82, big[1]);
        assertEquals(300, Krb5Token.parseMechToken(big, 0, big.length).length);
    }

    @Test
    public void rejectsOtherMechanismsAndBrokenFraming() throws Exception {
        // A well-formed header carrying a different mechanism OID is refused with DEFECTIVE_TOKEN
        // by both readers.
        byte[] spnego = new TokenHeader(new Oid("1.3.6.1.5.5.2"), inner).asn1Encode();
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
                () -> Krb5Token.parseMechToken(spnego, 0, spnego.length)).getMajor());
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
                () -> Krb5Token.readMechToken(new ByteArrayInputStream(spnego))).getMajor());

        byte[] framed = TOKEN.buildToken(inner);
        // A slice one byte short cuts into the inner token. A length one byte past the array ends
        // in FAILURE instead.
        assertThrows(GSSException.class, () -> Krb5Token.parseMechToken(framed, 0, framed.length - 1));
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> Krb5Token.parseMechToken(framed, 0, framed.length + 1)).getMajor());
    }

    @Test
    public void integerHelpersKeepTheirByteOrders() {
        // intToBytes keeps the low bytes in little-endian order, so 0x01020304 with length 2 gives
        // 4, 3. A length of 0 yields null.
        assertArrayEquals(new byte[] { 4, 3 }, Krb5Token.intToBytes(0x01020304, 2));
        assertNull(Krb5Token.intToBytes(1, 0));
        byte[] little = new byte[6];
        // Written at offset 1, 0x81020304 becomes 4, 3, 2, 0x81. Reading four bytes from index 0
        // gives 0, 4, 3, 2, which is 0x02030400. The two-byte prefix gives 0x0400.
        Krb5Token.writeIntLittleEndian(0x81020304, little, 1);
        assertArrayEquals(new byte[] { 0, 4, 3, 2, (byte) 0x81, 0 }, little);
        assertEquals(0x02030400, Krb5Token.readIntLittleEndian(little));
        assertEquals(0x0400, Krb5Token.readIntLittleEndianPrefix(little, 2));

        byte[] big = new byte[4];
        Krb5Token.writeIntBigEndian(0x81020304, big);
        assertArrayEquals(new byte[] { (byte) 0x81, 2, 3, 4 }, big);
        assertEquals(0x81020304, Krb5Token.readIntBigEndian(big));
        // A 3-byte target is too small for writeIntBigEndian, which throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Krb5Token.writeIntBigEndian(1, new byte[3]));
    }
}
