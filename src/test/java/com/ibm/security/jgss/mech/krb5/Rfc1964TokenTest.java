/*
 * Tests the per-message token classes for DES, triple DES, RC4 and AES keys, reached through two
 * factories, Krb5WrapToken and WrapToken3, as well as the RC4 sequence number codec. Mode 1 builds
 * a token for sending and mode 2 reads received bytes. Each factory picks its concrete class from
 * the QOP in the MessageProp, or otherwise from the key's encryption type. Hand-built tokens are
 * framed with buildToken and read back through parseHeader, parseToken and createChild. Other
 * tests check the status codes for wrong modes, QOPs and keys and for tampered sequence numbers.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * RFC 1964-style tokens of the Krb5WrapToken and WrapToken3 families, and the
 * RC4-HMAC sequence number codec. Peers take opposite direction flags.
 */
public class Rfc1964TokenTest {

    private static final byte[] DATA = "per-message data".getBytes();
    /**
     * Used both as the token checksum and as the salt of the RC4 sequence-number codec.
     */
    private static final byte[] CKSUM = { 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * The 0xFF filler byte written as a signed value.
     */
    private static final byte FF = -1;

    private static EncryptionKey key(int eType, int size) {
        byte[] k = new byte[size];
        // Byte i is eType + 31*i truncated to a byte, so each type gets its own key. For example,
        // RC4 (type 23) starts 23, 54, 85.
        for (int i = 0; i < size; i++) k[i] = (byte) (eType + 31 * i);
        return new EncryptionKey(eType, k);
    }

    /**
     * Key sizes follow each type: 8 bytes for single DES, 24 for triple DES, and 16 for RC4 and
     * for AES.
     */
    private static final EncryptionKey DES = key(3, 8), DES3 = key(16, 24), RC4 = key(23, 16), AES = key(17, 16);

    private static Krb5WrapToken k5(int mode, int qop, EncryptionKey key) throws GSSException {
        // Wraps all of DATA with privacy requested. The QOP passed in is what drives class
        // selection.
        return Krb5WrapToken.newWrapToken(mode, DATA, 0, DATA.length, new MessageProp(qop, true), 3, true, key);
    }

    private static WrapToken3 w3(int mode, int qop, boolean privacy, EncryptionKey key) throws GSSException {
        // Unlike k5, privacy is a parameter here, because it changes the header an RC4 WrapToken3
        // writes.
        return WrapToken3.createArrayToken(mode, DATA, 0, DATA.length, new MessageProp(qop, privacy), 3, true, key);
    }

    private static int major(ThrowingRunnable r) {
        return assertThrows(GSSException.class, r).getMajor();
    }

    // the QOP, else the key type, picks the algorithm and the token class
    @Test
    public void qopAndKeyTypeSelectInfoAndClass() throws GSSException {
        // Each row holds the key, the type the Krb5WrapToken reports, the QOP the WrapToken3
        // reports, and the class each factory returns for QOP 0.
        Object[][] byKey = { { DES, 2, 6, WrapToken.class, ArrayWrapToken.class },
                             { DES3, 5, 8, WrapToken.class, ArrayWrapToken.class },
                             { RC4, 4, 7, RC4WrapToken.class, WrapToken4.class } };
        for (Object[] row : byKey) {
            EncryptionKey key = (EncryptionKey) row[0];
            Krb5WrapToken a = k5(1, 0, key);
            WrapToken3 b = w3(1, 0, true, key);
            assertEquals(row[1], a.type.getType());
            assertEquals(row[2], b.encInfo.getQop());
            assertEquals(row[3], a.getClass());
            assertEquals(row[4], b.getClass());
        }
        // A non-zero QOP wins over the key type. QOP 4 gives RC4WrapToken for a DES key, 5 gives
        // WrapToken for an RC4 key, and QOP 7 gives WrapToken4 for DES.
        assertEquals(RC4WrapToken.class, k5(1, 4, DES).getClass());
        assertEquals(WrapToken.class, k5(1, 5, RC4).getClass());
        assertEquals(WrapToken4.class, w3(1, 7, true, DES).getClass());
        // With QOP 9, both the class and the info type 5 follow the triple DES key, as in the QOP
        // 0 row.
        WrapToken3 byKeyType = w3(1, 9, true, DES3);
        assertEquals(ArrayWrapToken.class, byKeyType.getClass());
        assertEquals(5, byKeyType.encInfo.getType());

        MessageProp prop = new MessageProp(0, true);
        // With QOP 0 in mode 2, the key picks the stream class. DES and triple DES give the
        // DES-family stream classes, and RC4 gives the RC4 ones.
        ByteArrayInputStream in = new ByteArrayInputStream(DATA);
        assertEquals(StreamWrapToken.class, Krb5WrapToken.parseWrapToken(2, in, prop, 0, false, DES).getClass());
        assertEquals(StreamRC4WrapToken.class, Krb5WrapToken.parseWrapToken(2, in, prop, 0, false, RC4).getClass());
        assertEquals(UnwrapStreamToken.class, WrapToken3.createStreamToken(2, in, prop, 0, false, DES3).getClass());
        assertEquals(Rc4StreamWrapToken.class, WrapToken3.createStreamToken(2, in, prop, 0, false, RC4).getClass());
    }

    @Test
    public void buildHeaderWritesIdAlgorithmsAndFiller() throws GSSException {
        // Krb5WrapToken headers are the identifier 1, 1, then a two-byte algorithm field, then
        // four 0xFF filler bytes. Triple DES writes 4, 0, and DES with QOP 2 writes 0, 0.
        assertArrayEquals(new byte[] { 1, 1, 4, 0, FF, FF, FF, FF }, k5(1, 0, DES3).buildHeader());
        assertArrayEquals(new byte[] { 1, 1, 0, 0, FF, FF, FF, FF }, k5(1, 2, DES).buildHeader());
        // WrapToken3 headers use the identifier 2, 1 and add a second two-byte field before two
        // filler bytes. For RC4 that field is 0x10, 0 with privacy and stays 0xFF, 0xFF without
        // it.
        assertArrayEquals(new byte[] { 2, 1, 0x11, 0, 0x10, 0, FF, FF }, w3(1, 0, true, RC4).buildHeader());
        assertArrayEquals(new byte[] { 2, 1, 0x11, 0, FF, FF, FF, FF }, w3(1, 0, false, RC4).buildHeader());
        // QOP 8 with a triple DES key fills both fields, writing 4, 0 and then 2, 0.
        assertArrayEquals(new byte[] { 2, 1, 4, 0, 2, 0, FF, FF }, w3(1, 8, true, DES3).buildHeader());
    }

    /**
     * Joins the parts in order; every hand-built token here goes through it.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void craftedTokensParseBack() throws Exception {
        // A triple DES layout: the 8-byte header, an 8-byte sequence field starting with 9, and a
        // 20-byte checksum. A 7 in the checksum's last byte shows whether all 20 bytes were read.
        byte[] header = { 1, 1, 4, 0, FF, FF, FF, FF };
        byte[] seq = { 9, 0, 0, 0, 0, 0, 0, 0 };
        byte[] cksum20 = new byte[20];
        cksum20[19] = 7;
        // parseHeader maps the algorithm bytes 4, 0 to type 5, the same type a triple DES sender
        // reports in the first test.
        Krb5TokenParts parts = k5(1, 0, DES3).parseHeader(concat(header, seq, cksum20));
        assertEquals(5, parts.getType());
        assertArrayEquals(seq, parts.getSequence());
        assertArrayEquals(cksum20, parts.getChecksum());
        assertArrayEquals(header, parts.getHeader());

        // through createChild; AES keys leave the sequence number in clear
        byte[] desHeader = { 1, 1, 0, 0, FF, FF, FF, FF };
        Krb5WrapToken sender = k5(1, 2, AES);
        // buildToken adds the GSS framing around the crafted bytes. The receiver sees a DES
        // header, the sequence field 9, 0, 0, 0, and the 8-byte checksum.
        byte[] framed = sender.buildToken(concat(desHeader, seq, CKSUM));
        // A receiver with QOP 2 accepts the DES header and reads the sequence field little-endian
        // as 9.
        WrapToken child = (WrapToken) Krb5WrapToken.newWrapToken(2, framed, 0, framed.length,
            new MessageProp(2, false), 0, false, AES).createChild();
        assertEquals(9, child.getSeqNum());
        assertArrayEquals(CKSUM, child.getChecksum());
        assertEquals(CKSUM.length, child.getChecksumLength());
        assertArrayEquals(desHeader, child.getHeader());
        // The same frame with the algorithm bytes 0x11, 0 is refused with BAD_QOP by a receiver
        // set to QOP 2.
        byte[] rc4Framed = sender.buildToken(concat(new byte[] { 1, 1, 0x11, 0, FF, FF, FF, FF }, seq, CKSUM));
        assertEquals(GSSException.BAD_QOP, major(() -> Krb5WrapToken.newWrapToken(2, rc4Framed, 0, rc4Framed.length,
            new MessageProp(2, false), 0, false, AES).createChild()));

        byte[] w3header = { 2, 1, 0x11, 0, 0x10, 0, FF, FF };
        // parseToken splits the input into the header, an 8-byte sequence field, an 8-byte
        // checksum and the rest as body. Seal bytes 0x10, 0 give info 7.
        TokenData data = w3(1, 0, true, RC4).parseToken(concat(w3header, seq, CKSUM, DATA));
        assertEquals(7, data.getInfo());
        assertArrayEquals(w3header, data.getHeader());
        assertArrayEquals(seq, data.getSequenceNumber());
        assertArrayEquals(CKSUM, data.getChecksum());
        assertArrayEquals(DATA, data.getBody());
        // Turning the second field into 0xFF, 0xFF, as a sender without privacy writes it, changes
        // the info to 9.
        w3header[4] = FF;
        w3header[5] = FF;
        assertEquals(9, w3(1, 0, true, RC4).parseToken(concat(w3header, seq, CKSUM, DATA)).getInfo());
    }

    // one token read from an array and from a stream gives the sender's sequence number
    @Test
    public void arrayAndStreamFormsReadTheSameToken() throws Exception {
        // One AES frame with a DES header and sequence 9 is read four ways: each factory from an
        // array and from a stream. The QOPs are 2 and 6, the DES values from the first test's
        // rows.
        byte[] framed = k5(1, 2, AES).buildToken(concat(new byte[] { 1, 1, 0, 0, FF, FF, FF, FF },
            new byte[] { 9, 0, 0, 0, 0, 0, 0, 0 }, CKSUM));
        MessageProp k5prop = new MessageProp(2, false), w3prop = new MessageProp(6, false);
        Krb5Token[] children = {
            Krb5WrapToken.newWrapToken(2, framed, 0, framed.length, k5prop, 0, false, AES).createChild(),
            Krb5WrapToken.parseWrapToken(2, new ByteArrayInputStream(framed), k5prop, 0, false, AES).createChild(),
            WrapToken3.createArrayToken(2, framed, 0, framed.length, w3prop, 0, false, AES).createChild(),
            WrapToken3.createStreamToken(2, new ByteArrayInputStream(framed), w3prop, 0, false, AES).createChild() };
        for (Krb5Token child : children)
            assertEquals(9, ((Krb5WrapToken) child).getSeqNum());
    }

    @Test
    public void rc4BodyOtherThanTheTwinsIsBadMic() throws GSSException {
        // Mode 3 builds the token directly on DATA, reusing the algorithm type of an RC4 token
        // built by the factory.
        RC4WrapToken token = new RC4WrapToken(3, DATA, 0, DATA.length, new MessageProp(0, false), 0, false, RC4,
                                              k5(1, 0, RC4).type);
        // The bytes the token was built on pass. The same data shifted by one byte fails with
        // BAD_MIC.
        token.processInput(DATA, 0, DATA.length);
        assertEquals(GSSException.BAD_MIC, major(() -> token.processInput(DATA, 1, DATA.length - 1)));
    }

    // an RC4 token whose sequence number checks out reaches the seal algorithm check
    @Test
    public void rc4TokenWithForeignSealAlgorithmIsBadQop() throws Exception {
        // Sealed with direction true and the same CKSUM bytes that follow in the token, so a
        // receiver using direction false accepts the sequence field.
        byte[] encSeq = new SequenceNumberCodec(true, CKSUM, RC4).encryptSequence(5);
        // Seal bytes 0, 0 after the RC4 algorithm bytes 0x11, 0. All three receivers refuse this
        // with BAD_QOP.
        byte[] framed = k5(1, 0, RC4).buildToken(concat(new byte[] { 2, 1, 0x11, 0, 0, 0, FF, FF }, encSeq, CKSUM, DATA));
        MessageProp prop = new MessageProp(0, false);
        assertEquals(GSSException.BAD_QOP, major(() -> WrapToken3.createArrayToken(
            2, framed, 0, framed.length, prop, 0, false, RC4).createChild()));
        assertEquals(GSSException.BAD_QOP, major(() -> Krb5WrapToken.parseWrapToken(
            2, new ByteArrayInputStream(framed), prop, 0, false, RC4).createChild()));
        assertEquals(GSSException.BAD_QOP, major(() -> WrapToken3.createStreamToken(
            2, new ByteArrayInputStream(framed), prop, 0, false, RC4).createChild()));
    }

    @Test
    public void wrongModesAndQopsAreRefused() throws GSSException {
        // Modes a factory does not accept (4 for Krb5WrapToken, 0 for WrapToken3) give FAILURE.
        // QOPs that do not suit the factory give BAD_QOP, and a null key gives FAILURE.
        assertEquals(GSSException.FAILURE, major(() -> k5(4, 0, DES)));
        assertEquals(GSSException.FAILURE, major(() -> w3(0, 0, true, DES)));
        assertEquals(GSSException.BAD_QOP, major(() -> k5(1, 3, DES)));
        assertEquals(GSSException.BAD_QOP, major(() -> w3(1, 5, true, DES)));
        assertEquals(GSSException.FAILURE, major(() -> k5(1, 0, null)));
        // A receiving token cannot encode, a sending one cannot create a child, and a sending
        // Krb5WrapToken has no checksum. Krb5WrapToken reports UNAVAILABLE or FAILURE for these,
        // while WrapToken3 reports FAILURE in both cases.
        assertEquals(GSSException.UNAVAILABLE, major(() -> k5(2, 0, DES).toBytes()));
        assertEquals(GSSException.FAILURE, major(() -> k5(1, 0, DES).createChild()));
        assertEquals(GSSException.UNAVAILABLE, major(() -> k5(1, 0, DES).getChecksum()));
        assertEquals(GSSException.FAILURE, major(() -> w3(2, 0, true, RC4).toBytes()));
        assertEquals(GSSException.FAILURE, major(() -> w3(1, 0, true, RC4).createChild()));
        assertEquals(GSSException.FAILURE, major(() -> WrapToken3.createStreamToken(
            1, new ByteArrayInputStream(DATA), new MessageProp(0, true), 0, false, DES).createChild()));
    }

    // RFC 4757 sequence number, encrypted by one side and read back by the peer
    @Test
    public void rc4SequenceNumberRoundTrip() throws Exception {
        // Rebuilds the expected value with the JCE. HMAC-MD5 under the RC4 key over four zero
        // bytes gives a key. HMAC-MD5 of CKSUM under that key gives the RC4 key. RC4 then encrypts
        // 1, 2, 3, 4 followed by the four direction bytes of a true-flag sender.
        byte[] enc = new SequenceNumberCodec(true, CKSUM, RC4).encryptSequence(0x01020304);
        Mac md5 = Mac.getInstance("HmacMD5");
        md5.init(new SecretKeySpec(RC4.getBytes(), "HmacMD5"));
        md5.init(new SecretKeySpec(md5.doFinal(new byte[4]), "HmacMD5"));
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.doFinal(CKSUM), "ARCFOUR"));
        assertArrayEquals(rc4.doFinal(new byte[] { 1, 2, 3, 4, 0, 0, 0, 0 }), enc);

        // The peer holding the opposite flag decrypts back to 0x01020304, and the reverse
        // direction round-trips 77 as well.
        assertEquals(0x01020304, new SequenceNumberCodec(false, CKSUM, RC4).verifySequence(enc));
        byte[] back = new SequenceNumberCodec(false, CKSUM, RC4).encryptSequence(77);
        assertEquals(77, new SequenceNumberCodec(true, CKSUM, RC4).verifySequence(back));

        // Each case below gives BAD_MIC: reading with the sender's own flag, using a checksum with
        // one flipped bit, and flipping a bit of byte 5, which lies in the sealed direction bytes.
        assertEquals(GSSException.BAD_MIC, major(() -> new SequenceNumberCodec(true, CKSUM, RC4).verifySequence(enc)));
        byte[] otherCksum = CKSUM.clone();
        otherCksum[0] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> new SequenceNumberCodec(false, otherCksum, RC4).verifySequence(enc)));
        enc[5] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> new SequenceNumberCodec(false, CKSUM, RC4).verifySequence(enc)));
    }
}
