/*
 * Builds outgoing wrap tokens and parses incoming ones around a payload held as a byte slice. On
 * the sending side, a constructor normalises the caller's slice through initPayload. toBytes,
 * which needs mode 1, then writes the header, encrypts the payload with TokenCipher, encrypts the
 * sequence number against the resulting cipher block and wraps the whole body with buildToken. On
 * the receiving side, createChild (mode 2) strips the outer framing and parseToken checks the
 * token type, decrypts the sequence and constructs a new WrapToken with 3 as its first argument.
 * That token then answers processInput and getToken, both of which require mode 3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token carrying a payload of bytes.
 */

class WrapToken extends Krb5WrapToken
{
    /**
     * Bytes this token works on; after initPayload it holds exactly length bytes. It is the
     * caller's own array when the slice already covered the whole array, otherwise a private copy.
     */
    private byte[] token;
    /**
     * Always 0 once initPayload has run, because a partial slice is copied to the start of a new
     * buffer.
     */
    private int offset;
    private int length;
    /**
     * Filled only when initPayload runs in mode 3; it stays null otherwise, and getToken refuses
     * to return it.
     */
    private byte[] payload;

    private Debug debug = new Debug();
    /**
     * Sixteen message templates, indexed by the error or debug site that uses them.
     */
    private static final String[] messages;

    static {
        final String[] mess = new String[16];
        mess[0] = decode("");
        mess[1] = decode("");
        mess[2] = decode("");
        mess[3] = decode("");
        mess[4] = decode("");
        mess[5] = decode("");
        mess[6] = decode("");
        mess[7] = decode("");
        mess[8] = decode("");
        mess[9] = decode("");
        mess[10] = decode("");
        mess[11] = decode("");
        mess[12] = decode("");
        mess[13] = decode("");
        mess[14] = decode("");
        mess[15] = decode("");

        messages = mess;
    }

    // Message strings are stored XOR-masked with a repeating five-value mask.
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructor used for message generation.
     * The payload is an array of bytes to be sent to the peer.
     */
    protected WrapToken(int usage,
                        byte[] payload,
                        int offset, int len,
                        MessageProp inputMessageProp,
                        int sequenceNumber,
                        boolean initiator,
                        EncryptionKey encKey,
                        ContextInfo contextInfo)
        throws GSSException
    {
        super(usage, inputMessageProp, sequenceNumber,
              initiator, encKey, contextInfo);
        // The outgoing payload is validated and, when it is a partial slice, copied before toBytes
        // can use it.
        initPayload(payload, offset, len);
    }

    /**
     * Constructor used for create a StreamWrapToken object.
     */
    protected WrapToken(int usage,
                        MessageProp inputMessageProp,
			int sequenceNumber,
                        boolean initiator,
                        EncryptionKey encKey,
                        ContextInfo contextInfo)
        throws GSSException
    {
        // Leaves token, offset, length and payload unset; StreamWrapToken supplies its bytes
        // through a stream and uses only the parsing path.
        super(usage, inputMessageProp, sequenceNumber,
              initiator, encKey, contextInfo);
    }

    /**
     * Constructor used for token acceptance.
     */
    private WrapToken(int usage,
                      byte[] token,
                      int offset, int len,
                      MessageProp outputMessageProp,
                      int sequenceNumber,
                      boolean initiator,
                      EncryptionKey encKey,
                      byte [] chksum,
                      byte [] header,
                      ContextInfo contextInfo)
        throws GSSException
    {
        // Constructor for parseToken method.
        super(usage, outputMessageProp, sequenceNumber,
              initiator, encKey, chksum, header, contextInfo);
        // Unlike the sending constructors, this one also passes the received checksum and header
        // to the superclass before the payload is stored.
        initPayload(token, offset, len);
    }

    /**
     * Rejects a null array, checks that the slice fits, and copies it so that offset becomes 0.
     * Example: an array of length 10 with offset 2 and len 5 has 8 bytes available, so bytes 2 to
     * 6 are copied into a 5-byte buffer. With len 9 instead, 8 < 9 and messages[9] is raised with
     * 10, 2 and 9 as arguments. Offset 0 with len 10 keeps the caller's array as it is.
     */
    private void initPayload(byte[] token,
                             int offset, int len)
        throws GSSException
    {
        try {
            if (token == null) {
                I18NException.throwGSSException
                    (GSSException.FAILURE, 0, messages[8]);
            }
            this.token = token;
            this.offset = offset;
            this.length = len;

            // A copy is needed only when the slice is not the whole array, either because it
            // starts later or because it ends early.
            if ( (offset != 0) || (token.length - offset != len) ) {
                if (token.length - offset < len) {
                    I18NException.throwGSSException(
                      GSSException.FAILURE, 0, messages[9],
                      new Integer[]
                      {
                        new Integer(token.length), new Integer(offset),
                        new Integer(len)
                      }
                    );
                }
                byte[] tmpbuf = new byte[len];
                System.arraycopy(token, offset, tmpbuf, 0, len);
                this.token = tmpbuf;
                this.offset = 0;
            }

            // In mode 3, a separate payload array is made so that getToken hands out a buffer
            // distinct from the token field.
            if (mode == 3) {
                payload = new byte[this.length];
                System.arraycopy(this.token, this.offset,
                                 payload, 0, this.length);
            }
        } catch (GSSException e) {
            throw e;
        }
    }

    /**
     * Generate a wrap token.
     */
    @Override
    byte[] toBytes()
        throws GSSException
    {
        // Only mode 1 may serialise; any other mode yields UNAVAILABLE with the mode as the
        // message argument.
        if (mode != 1)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0, messages[4],
                                            new Integer[] {new Integer(mode)});

        try {
            // The length, offset and raw bytes are logged only when the marshal debug category is
            // enabled.
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL,
                          messages[1] +
                          length +
                          messages[3] +
                          offset +
                          messages[2]);
                debug.out(Debug.OPTS_CAT_MARSHAL, this.token);
            }

            ByteArrayOutputStream b = new ByteArrayOutputStream();

            // The header is written first, and the same header bytes are given to TokenCipher, so
            // the encrypted block is computed over this exact header.
            byte[] header = buildHeader();
            b.write(header);

            // The cipher takes getSeqNum(), while the sequence codec below takes the seqNumber
            // field directly.
            int alteredSeq = getSeqNum();
            byte[] cipherBlock =
                new TokenCipher(header, token, encKey, alteredSeq, true)
                    .encrypt();

            // The sequence is encrypted using the finished cipher block, so this step must follow
            // encryption. The body order is header, encrypted sequence, then cipher block.
            byte [] xsequence =
                new DerivedSequenceCodec().encryptSequence(seqNumber, initiator,
                                      cipherBlock, encKey);

            b.write(xsequence);
            b.write(cipherBlock);

            return buildToken(b.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[0],
                                            new String[] {e.toString()});
            return null; // should never get to come this far.
        }
    }

    /**
     * Parse a wrap token received from the peer.
     */
    @Override
    Krb5Token createChild()
        throws GSSException
    {
        // Only mode 2 may parse a received token; any other mode fails with FAILURE.
        if (mode != 2)
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0, messages[13],
                                            new Integer[] {new Integer(mode)});

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                      messages[15] +
                      length +
                      messages[14] +
                      offset +
                      messages[12]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, this.token);
        }

        // parseMechToken removes the outer framing from the held slice, and parseToken then
        // decodes the inner header and body.
        return parseToken(parseMechToken(token, offset, length));
    }

    /**
     * Splits the inner token into parts, accepts only token types 2 and 5, and recovers the
     * sequence number. It returns a new WrapToken built over the whole token, so the receiving
     * state lives in that child and not in this object.
     */
    protected Krb5Token parseToken(byte[] token)
        throws GSSException
    {
        try {
            Krb5TokenParts tokenParts = parseHeader(token);

            // Check the token ID to see if it is the type we expect
            int tokenType = tokenParts.getType();
            // Any other token type fails with BAD_QOP, and the type value is passed along as the
            // message argument.
            if ((tokenType != 2) &&
                (tokenType != 5)) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                                messages[5],
                                                new Integer[]
                                                {new Integer(tokenType)});
            }

            // The sequence is decrypted using the checksum part of the token together with this
            // token's initiator flag and key.
            int sequence2 =
                new DerivedSequenceCodec().decryptSequence(tokenParts.getSequence(),
                                      initiator,
                                      tokenParts.getChecksum(),
                                      encKey);

            // The output properties start with the privacy state false.
            MessageProp outputMessageProp = new MessageProp(false);
            // The whole token is passed with offset 0 and full length, so initPayload stores it
            // without copying and, in mode 3, fills payload. selectWrapType chooses the context
            // info from the token type and key.
            return new WrapToken(3,
                                 token, 0, token.length,
                                 outputMessageProp,
                                 sequence2,
                                 initiator,
                                 encKey,
                                 tokenParts.getChecksum(),
                                 tokenParts.getHeader(),
                                 selectWrapType(tokenType, encKey));
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[6],
                                            new String[] {e.toString()});
            return null; // should never get to come this far.
        }
    }

    @Override
    void processInput(byte[] input, int offset, int len)
        throws GSSException
    {
        // Decryption and verification are allowed only in mode 3, which is the token built by
        // parseToken.
        if (mode != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0, messages[11],
                                            new Integer[] {new Integer(mode)});

        // Exactly len bytes starting at offset are copied. If input is shorter than offset + len,
        // arraycopy throws IndexOutOfBoundsException instead of a GSSException.
        byte[] cipherBlock = new byte[len];
        System.arraycopy(input, offset, cipherBlock, 0, len);

        // Decryption uses the inherited header and getSeqNum(), with the same final true argument
        // that toBytes passes for encryption.
        TokenCipher cipher =
            new TokenCipher(header, cipherBlock, encKey, getSeqNum(), true).decrypt();

        // A decrypted block that does not match the checksum taken from the parsed token is
        // reported as BAD_MIC.
        if (!cipher.verify(checksum))
            I18NException.throwGSSException(GSSException.BAD_MIC,
                                            0, messages[10]);
    }

    @Override
    byte[] getToken()
        throws GSSException
    {
        // The payload array itself is returned, not a copy, and only in mode 3; other modes get
        // UNAVAILABLE.
        if (mode == 3) return payload;
        I18NException.throwGSSException
            (GSSException.UNAVAILABLE, 0, messages[7],
             new Integer[] {new Integer(mode)});
        return null;
    }
}
