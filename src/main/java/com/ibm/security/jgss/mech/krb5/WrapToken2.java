/*
 * WrapToken2 holds one wrap token's bytes and acts by token type: type 1 is marshalled by toBytes
 * into a header followed by a checksum, type 2 is parsed by createChild and unwrapFrom into a new
 * type 3 token, and type 3 checks data against its MIC in update and returns its payload from
 * finish. Each of these methods rejects any other type with a GSSException. Constructors that take
 * data pass it through load, which sets tokenData, dataOffset, dataLength, the optional flags and,
 * for type 3, the payload copy.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends Krb5WrapToken2 {
    /** The token data. */
    private byte tokenData[];
    /**
     * After load this is always 0, because kept arrays start at 0 and copied slices are placed at
     * 0.
     */
    private int  dataOffset;
    /**
     * After load this always equals tokenData.length, so code that uses the whole tokenData array
     * covers exactly the token's bytes.
     */
    private int  dataLength;
    /**
     * Set only for type 3 tokens, as a separate copy of the token bytes that finish hands out.
     */
    private byte payload[];

	/**
	 * Built once when the class loads; each entry is read by index in the throw and debug calls
	 * below.
	 */
	private static final String MESSAGES[] = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Reverses the character obfuscation applied to the message strings.
     */
    private static String decode(String s) {
        // Each character is XORed with one of five constants chosen by its position modulo 5, so
        // positions 0, 5, 10 share a constant; the result is interned.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 79;
                    break;
                case 1:
                    k = 87;
                    break;
                case 2:
                    k = 20;
                    break;
                case 3:
                    k = 82;
                    break;
                default:
                    k = 103;
                    break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }

    /**
     * Creates a {@code WrapToken2}.
     *
     * @param tokenType  the token type
     * @param tokenData  the data
     * @param msgProp  the GSS message properties
     * @param sequence  sequence
     *
     * @exception GSSException If a GSS-API error occurs.
     */
    protected WrapToken2(int tokenType, byte[] tokenData,
                         int tokenDataOffset, int tokenDataLength,
                         MessageProp msgProp,  int sequence,
                         boolean confidential, EncryptionKey key,
                         byte[] flags)
        throws GSSException {

        // The superclass receives the type, properties, sequence, confidentiality, key and flags
        // before load reads tokenType to decide on the payload copy.
        super(tokenType, msgProp, sequence, confidential, key, flags);

        // load may throw, so a bad offset or length fails construction rather than leaving a
        // half-filled token.
        load(tokenData,
             tokenDataOffset,
             tokenDataLength,
             flags);
    }


    /**
     * Creates a {@code WrapToken2} without token data.
     *
     * @param msgProp  the GSS message properties
     *
     * @exception GSSException If a GSS-API error occurs.
     */
    protected WrapToken2(int tokenType,
                         MessageProp msgProp, int sequence,
                         boolean confidential, EncryptionKey key,
                         byte[] flags) throws GSSException {

        // tokenData stays null here, so on this path toBytes passes null data to computeChecksum
        // and createChild passes null to unwrapFrom.
        super(tokenType, msgProp, sequence, confidential, key, flags);
    }


    /**
     * Creates a {@code WrapToken2}.
     *
     * @param tokenType  the token type
     * @param tokenData  the data
     * @param msgProp  the GSS message properties
     * @param sequence  sequence
     * @param micTrailer  the MIC trailer
     * @param mic  the MIC
     *
     * @exception GSSException If a GSS-API error occurs.
     */
    private WrapToken2(int tokenType, byte[] tokenData,
                       int tokenDataOffset, int tokenDataLength,
                       MessageProp msgProp,  int sequence,
                       boolean confidential, EncryptionKey key,
                       byte flags[],
                       byte[] micTrailer, byte[] mic) throws GSSException {

        // This superclass constructor also takes the MIC and MIC trailer, which update later reads
        // as mic and micTrailer.
        super(tokenType, msgProp, sequence, confidential, key,
              mic, micTrailer, flags);

        load(tokenData,
             tokenDataOffset,
             tokenDataLength,
             flags);
    }


    private void load(byte[] tokenData,
                      int tokenDataOffset,
                      int tokenDataLength,
                      byte[] flags)
        throws GSSException {


        // A null array is rejected with FAILURE.
        if (tokenData == null) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                MESSAGES[7]);
        }

        // The caller's array is kept by reference, not copied, only when it starts at offset 0 and
        // its length is exactly tokenDataLength.
        if (tokenDataOffset == 0 &&
            tokenData.length - tokenDataOffset == tokenDataLength) {

            this.tokenData = tokenData;
            this.dataOffset = tokenDataOffset;
            this.dataLength = tokenDataLength;
        } else {

            // Example: a 10-byte array with offset 2 and length 9 leaves 8 bytes, so this throws;
            // length 8 would pass and be copied.
            if (tokenData.length - tokenDataOffset < tokenDataLength) {
                I18NException.throwGSSException(
                    GSSException.FAILURE, 0,
                    MESSAGES[8],
                    new Integer[] {new Integer(tokenData.length),
                                   new Integer(tokenDataOffset),
                                   new Integer(tokenDataLength)});
            }

            // Copying makes the stored array start at 0 and hold exactly tokenDataLength bytes.
            byte[] myData = new byte[tokenDataLength];

            System.arraycopy(tokenData,
                             tokenDataOffset,
                             myData,
                             0, tokenDataLength);

            this.tokenData = myData;
            this.dataOffset = 0;
            this.dataLength = tokenDataLength;
        }

        // A null flags argument keeps whatever flags the superclass constructor set.
        if (flags != null) {
            this.flags = flags;
        }

        // For type 3 the payload is a copy of the whole stored token data, so it does not share
        // the caller's array even when tokenData does.
        if (tokenType == 3) {
            payload = new byte[dataLength];
            System.arraycopy(this.tokenData, this.dataOffset,
                             payload, 0, this.dataLength);
        }
    }


    // For token type 1 only
    @Override
    byte[] toBytes() throws GSSException {

        // Only an outgoing type 1 token can be marshalled.
        if (tokenType != 1) {
            I18NException.throwGSSException(
                GSSException.UNAVAILABLE, 0,
                MESSAGES[3],
                new Integer[] {new Integer(tokenType)});
        }

        try {

            if (debugLog.on(Debug.OPTS_CAT_MARSHAL)) {
                debugLog.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[1] + dataLength + MESSAGES[2] + dataOffset + MESSAGES[0]);
                debugLog.out(Debug.OPTS_CAT_MARSHAL, tokenData);
            }
            // The output is the built header followed by a checksum over that header and
            // tokenData; tokenData itself is not written to the output.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] header = buildHeader();

            bos.write(header);

            // The key usage is 25 when confidential and 23 otherwise.
            byte[] checksum = computeChecksum(header,
                                              tokenData,
                                              key,
                                              confidential ? 25 : 23,
                                              true);

            bos.write(checksum);

            return bos.toByteArray();

        } catch (GSSException e) {
            // GSSExceptions pass through unchanged; any other exception, such as the IOException
            // that write declares, is reported as FAILURE carrying the cause's text.
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(
                 GSSException.FAILURE, 0,
                 MESSAGES[4],
                 new String[] {e.toString()});

            return null;
        }
    }


    @Override
    Krb5Token createChild() throws GSSException {

        // Only a received type 2 token can produce a child.
        if (tokenType != 2) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                MESSAGES[5],
                new Integer[] {new Integer(tokenType)});
        }

        if (debugLog.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL,
                       MESSAGES[6]);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL,
                       tokenData);
        }

        // The stored array is the whole token, since load keeps offset 0 and an exact length.
        return unwrapFrom(tokenData);
    }

    protected Krb5Token unwrapFrom(byte[] inTokenData) throws GSSException {

        try {

            // parseHeader splits the bytes into a sequence field, flags, MIC trailer and MIC,
            // which feed the new token.
            DecodedToken decoded = parseHeader(inTokenData);

            // The raw sequence field is turned into the peer's int sequence using the
            // confidentiality setting and the session key.
            int peerSequence = (new DerivedSequenceCodec()).decodeSequence(decoded.getSequence(),
                                                                          confidential,
                                                                          key);
            // The child gets fresh message properties with privacy set to false.
            MessageProp msgProp = new MessageProp(false);

            // The child is type 3 over the full input array at offset 0, so load keeps that array
            // by reference and copies it into the payload.
            return new WrapToken2(3,
                                  inTokenData,
                                  0,
                                  inTokenData.length,
                                  msgProp,
                                  peerSequence,
                                  confidential,
                                  key,
                                  decoded.getFlags(),
                                  decoded.getMicTrailer(),
                                  decoded.getMic());

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
           I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                MESSAGES[9],
                new String[] { e.toString()});
        }

        return null;
    }

    @Override
    void update(byte[] b, int offset, int len) throws GSSException {

        // Only a type 3 token, which holds a MIC, can be checked.
        if (tokenType != 3) {
           I18NException.throwGSSException(
                GSSException.UNAVAILABLE, 0,
                MESSAGES[17],
                new Integer[]{new Integer(tokenType)});
        }


        // Copying the slice lets the checksum cover exactly bytes offset to offset+len-1; a range
        // outside b throws from arraycopy, not as a GSSException.
        byte[] data = new byte[len];

        System.arraycopy(b, offset,
                         data, 0, len);

        // The key usage is 23 when confidential and 25 otherwise, and it is logged below.
        int keyUsage = confidential ? 23 : 25;

        // The checksum covers the MIC trailer followed by the copied data.
        byte[] checksum = computeChecksum(micTrailer, data, key, keyUsage, true);

        if (debugLog.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL,
                       MESSAGES[14]+
                       Thread.currentThread().getName()
                       + MESSAGES[12]);

            debugLog.out(Debug.OPTS_CAT_UNMARSHAL,
                       MESSAGES[11]);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, checksum);

            debugLog.out(Debug.OPTS_CAT_UNMARSHAL,
                       MESSAGES[10]);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, data);

            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[15]);

            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[16]
                                           + keyUsage);
        }

        // Any byte or length difference from the MIC fails with BAD_MIC.
        if (!Arrays.equals(checksum, mic)) {
            I18NException.throwGSSException(
                GSSException.BAD_MIC, 0,
                MESSAGES[13]);
        }
    }

    @Override
    byte[] finish() throws GSSException {

        // The same payload array is returned on every call.
        if (tokenType == 3) {
            return payload;
        }

        I18NException.throwGSSException(
            GSSException.UNAVAILABLE, 0,
            MESSAGES[18],
            new Integer[] {new Integer(tokenType)});
        return null;
    }
}
