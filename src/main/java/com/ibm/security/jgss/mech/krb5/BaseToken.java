package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the wrap tokens that carry their data with optional
 * confidentiality (KrbWrapToken, WrapToken5), laid out as in RFC 4121:
 * a 16-byte header (token ID 05 04, flags, filler, EC, RRC, sequence
 * number), then either the data and its checksum or the data and the
 * header encrypted together. Token types: 1 outgoing, 2 incoming, 3 the
 * unwrapped content of an incoming token.
 */
abstract class BaseToken extends Krb5Token {

    private static final byte[] TOKEN_ID = { 5, 4 };

    /** The flag bit of a sealed token. */
    protected static final byte[] PRIVACY_MASKS = { 2 };

    /** The token type. */
    protected int tokenType;

    /** A token whose first byte carries the flags. */
    protected byte[] outputToken;

    protected int seqNumber;

    /** True on the side that initiated the context; it picks the key usages. */
    protected boolean initiator;

    private MessageProp messageProp;

    BaseToken(int tokenType, byte[] outToken, MessageProp msgProp, int seq,
              boolean initiator, EncryptionKey key) {
        this.tokenType = tokenType;
        outputToken = outToken;
        messageProp = msgProp;
        seqNumber = seq;
        this.initiator = initiator;
        this.key = key;
    }

    abstract byte[] getPayload() throws GSSException;

    abstract byte[] wrap() throws GSSException;

    abstract Krb5Token unwrap() throws GSSException;

    @Override
    byte[] toBytes() throws GSSException {
        return wrap();
    }

    @Override
    Krb5Token createChild() throws GSSException {
        return unwrap();
    }

    /**
     * Returns the header up to the sequence number: token ID, flags (sealed
     * when privacy is asked), filler, and EC and RRC as zero.
     */
    byte[] buildHeader() {
        byte flags = messageProp.getPrivacy() ? PRIVACY_MASKS[0] : 0;
        return new byte[] { TOKEN_ID[0], TOKEN_ID[1], flags, -1, 0, 0, 0, 0 };
    }

    /**
     * Returns the checksum of data[offset, offset + len) followed by the
     * header; key usage 24 is the initiator's (RFC 4121), 22 the acceptor's.
     */
    byte[] computeChecksum(byte[] header, byte[] data, int offset, int len,
                           int keyUsage, EncryptionKey key) throws GSSException {
        byte[] part = new byte[len];
        System.arraycopy(data, offset, part, 0, len);
        return new ChecksumComputer(header, part, key, keyUsage == 24, keyUsage).compute();
    }

    /**
     * Reads an incoming wrap token into its parts.
     *
     * @exception GSSException DEFECTIVE_TOKEN if it is no wrap token
     */
    ParsedToken parseToken(byte[] inToken) throws GSSException {
        if (inToken.length < 16 || inToken[0] != TOKEN_ID[0] || inToken[1] != TOKEN_ID[1])
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        // the sender took the checksum with EC still zero
        byte[] header = Arrays.copyOf(inToken, 16);
        header[4] = header[5] = 0;
        return new ParsedToken(Arrays.copyOfRange(inToken, 2, 16), header,
            Arrays.copyOfRange(inToken, 8, 16),
            Arrays.copyOfRange(inToken, 16, inToken.length),
            (inToken[2] & PRIVACY_MASKS[0]) != 0,
            (inToken[4] & 0xFF) << 8 | inToken[5] & 0xFF);
    }
}
