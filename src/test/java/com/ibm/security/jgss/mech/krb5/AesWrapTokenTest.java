/*
 * Tests AES per-message tokens. Each key is derived from a seeded Random, so both sides get the
 * same bytes. Tokens are built as the sender (first argument 1, direction flag true) and parsed as
 * the receiver (first argument 2, flag false). The tests cover MIC round trips and the class the
 * factory picks, rejection of altered or same-direction tokens, BAD_QOP for non-AES keys, wrap and
 * unwrap with and without privacy, stream input that arrives in pieces, and sequence-number
 * coding.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Random;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

/**
 * Per-message tokens for AES keys: the Krb5WrapToken2 family (MIC-style
 * tokens), the BaseToken family (wrap with optional privacy) and the AES
 * sequence number coding. Peers take opposite direction flags.
 */
public class AesWrapTokenTest {

    private static final byte[] DATA = "per-message data".getBytes();

    private static EncryptionKey key(int eType, int size) {
        byte[] k = new byte[size];
        // Seeding with the encryption type makes each key the same on every run: 17 with 16 bytes
        // and 18 with 32 bytes.
        new Random(eType).nextBytes(k);
        return new EncryptionKey(eType, k);
    }

    private static final EncryptionKey AES128 = key(17, 16);
    private static final EncryptionKey AES256 = key(18, 32);

    private static MessageProp prop(boolean privacy) {
        return new MessageProp(0, privacy);
    }

    private static byte[] mic(EncryptionKey key) throws GSSException {
        // The sender's MIC carries sequence number 7 and direction flag true.
        return Krb5WrapToken2.create(1, DATA, 0, DATA.length, prop(false), 7, true, key, null).toBytes();
    }

    /**
     * fail throws AssertionError, not GSSException, so acceptance escapes the catch. A rejection
     * raised by create, createChild or update must carry the expected major code.
     */
    private static void expect(int major, byte[] token, EncryptionKey key, boolean flag) throws GSSException {
        try {
            Krb5WrapToken2 child = (Krb5WrapToken2) Krb5WrapToken2.create(
                2, token, 0, token.length, prop(false), 0, flag, key, null).createChild();
            child.update(DATA, 0, DATA.length);
            fail("accepted");
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }

    private static void checkChild(Krb5Token token, byte[] mic) throws GSSException {
        Krb5WrapToken2 child = (Krb5WrapToken2) token.createChild();
        child.update(DATA, 0, DATA.length);
        assertArrayEquals(mic, child.finish());
        assertEquals(7, child.getSequenceNumber());
        assertArrayEquals(new byte[1], child.flags);      // the sender's flags
    }

    // array and stream forms for both AES types
    @Test
    public void micTokenVerifiesAtPeer() throws GSSException {
        Class<?>[][] classes = {{WrapToken2.class, StreamWrapToken2.class},
                                {KerberosWrapToken.class, KerberosStreamWrapToken.class}};
        EncryptionKey[] keys = {AES128, AES256};
        for (int i = 0; i < keys.length; i++) {
            byte[] mic = mic(keys[i]);
            // Both AES sizes give a 28-byte MIC, counted as 16 + 12.
            assertEquals(16 + 12, mic.length);
            Krb5WrapToken2 array = Krb5WrapToken2.create(2, mic, 0, mic.length, prop(false), 0, false, keys[i], null);
            assertEquals(classes[i][0], array.getClass());
            checkChild(array, mic);

            // buildToken frames the raw MIC so the stream factory can read it back, and the stream
            // form must yield the same child as the array form.
            byte[] framed = array.buildToken(mic);
            Krb5WrapToken2 stream = Krb5WrapToken2.create(2, new ByteArrayInputStream(framed), prop(false), 0, false, keys[i], null);
            assertEquals(classes[i][1], stream.getClass());
            checkChild(stream, mic);
        }
    }

    @Test
    public void micTokenRejectsChangesAndWrongDirection() throws GSSException {
        for (EncryptionKey key : new EncryptionKey[] {AES128, AES256}) {
            byte[] mic = mic(key);
            mic[8] ^= 1; // the sequence number, covered by the checksum
            expect(GSSException.BAD_MIC, mic, key, false);
            // An unaltered token read with flag true, the sender's own direction, must also fail
            // as BAD_MIC.
            expect(GSSException.BAD_MIC, mic(key), key, true);
        }
    }

    @Test
    public void otherKeyTypeIsBadQop() {
        // Encryption type 16 with a 24-byte key is not AES. Both factory forms report BAD_QOP, the
        // stream form even when its input is empty.
        EncryptionKey des3 = key(16, 24);
        try {
            Krb5WrapToken2.create(1, DATA, 0, DATA.length, prop(false), 0, true, des3, null);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_QOP, e.getMajor());
        }
        try {
            Krb5WrapToken2.create(2, new ByteArrayInputStream(new byte[0]), prop(false), 0, true, des3, null);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_QOP, e.getMajor());
        }
    }

    private static BaseToken sender(boolean w5, boolean privacy, EncryptionKey key) throws GSSException {
        // Both sender forms use sequence number 9, which the receiver's child must report.
        return w5 ? new WrapToken5(1, DATA, 0, DATA.length, prop(privacy), 9, true, key, null)
                  : new KrbWrapToken(1, DATA, 0, DATA.length, prop(privacy), 9, true, key, null);
    }

    private static BaseToken receiver(boolean w5, byte[] token, EncryptionKey key) throws GSSException {
        return w5 ? new WrapToken5(2, token, 0, token.length, prop(false), 0, false, key, null)
                  : new KrbWrapToken(2, token, 0, token.length, prop(false), 0, false, key, null);
    }

    // both classes, with and without privacy
    @Test
    public void wrapUnwrapsAtPeer() throws GSSException {
        for (boolean w5 : new boolean[] {false, true}) {
            EncryptionKey key = w5 ? AES128 : AES256;
            for (boolean privacy : new boolean[] {false, true}) {
                byte[] token = sender(w5, privacy, key).wrap();
                // Only without privacy do the 16 bytes after the start of the token carry DATA
                // unchanged.
                byte[] body = Arrays.copyOfRange(token, 16, 16 + DATA.length);
                assertEquals(!privacy, Arrays.equals(DATA, body));
                BaseToken child = (BaseToken) receiver(w5, token, key).unwrap();
                assertArrayEquals(DATA, child.getPayload());
                assertEquals(9, child.seqNumber);

                // Flipping the last byte gives FAILURE when privacy is on and BAD_MIC when it is
                // off.
                token[token.length - 1] ^= 1;
                try {
                    receiver(w5, token, key).unwrap();
                    fail("accepted a changed token");
                } catch (GSSException e) {
                    assertEquals(privacy ? GSSException.FAILURE : GSSException.BAD_MIC, e.getMajor());
                }
                // A fresh token is wrapped so that only the header change is tested.
                token = sender(w5, privacy, key).wrap();
                token[8] ^= 1;      // the sequence number of the header sent in clear
                try {
                    receiver(w5, token, key).unwrap();
                    fail("accepted a changed header");
                } catch (GSSException e) {
                    assertEquals(GSSException.BAD_MIC, e.getMajor());
                }
            }
        }
    }

    @Test
    public void unwrapRejectsForeignTokenId() throws GSSException {
        byte[] token = sender(false, false, AES256).wrap();
        // A changed first byte must be reported as DEFECTIVE_TOKEN, not as a checksum failure.
        token[0] = 4;
        try {
            receiver(false, token, AES256).unwrap();
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }

    @Test
    public void streamTokenUnwraps() throws GSSException {
        byte[] token = sender(false, true, AES256).wrap();
        // the token arrives in two pieces
        InputStream pieces = new SequenceInputStream(new ByteArrayInputStream(token, 0, 10),
            new ByteArrayInputStream(token, 10, token.length - 10));
        // The stream is split at byte 10 into two ByteArrayInputStreams, so parsing must keep
        // reading across that boundary to rebuild the token.
        StreamWrapToken3 in = new StreamWrapToken3(2, null, pieces, prop(false), 0, false, AES256);
        assertArrayEquals(DATA, ((BaseToken) in.unwrap()).getPayload());
    }

    // sequence numbers, AES part
    @Test
    public void sequenceNumberCarriedForAesOnly() throws GSSException {
        DerivedSequenceCodec codec = new DerivedSequenceCodec();
        // The sender side encodes 0x01020304 into 8 bytes, and the receiver side, with flag false,
        // decodes it back. Encryption type 23 with a 16-byte key is refused with FAILURE.
        byte[] seq = codec.sequenceBytes(0x01020304, true, AES128);
        assertEquals(8, seq.length);
        assertEquals(0x01020304, codec.decodeSequence(seq, false, AES128));
        try {
            codec.decodeSequence(seq, false, key(23, 16));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
