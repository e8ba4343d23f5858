/*
 * Base for wrap-style Kerberos tokens keyed with etypes 17 or 18. The two create factories pick a
 * concrete subclass by the key's etype, for byte-array or stream input. The constructors validate
 * the token type, key and MessageProp and store them together with the sequence number and flags.
 * Subclasses then feed data through update and build the token with finish. buildHeader and
 * parseHeader convert the 16-byte header to and from bytes, and doComputeChecksum computes a keyed
 * checksum over header and data, logging all of it when unmarshal debugging is on.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5WrapToken2 extends Krb5Token {

    /**
     * Set to {4, 4} in the static block; it forms the first two header bytes, and parseHeader
     * requires an incoming token to start with them.
     */
    protected static final byte tokenId[];
    /**
     * A single flag byte, 0 by default. It is replaced by a non-null constructor argument, and by
     * the received byte whenever parseHeader runs.
     */
    protected byte flags[] = {
        0
    };
    /**
     * Five bytes of 0xFF placed after the flag byte; parseHeader skips them without checking.
     */
    protected static final byte filler[];
    protected int sequenceNumber;
    protected MessageProp messageProp;
    protected boolean confidential = true;
    protected byte mic[] = null;
    protected byte micTrailer[] = null;
    protected int tokenType;
    private static final String messages[];

    /**
     * Create a Krb5WrapToken2 object from an incoming token.
     */
    static Krb5WrapToken2 create(
        int tokenType, byte tokenBytes[], int tokenOffset, int tokenLen, 
        MessageProp mProp, int seqNumber, boolean confidential,
        EncryptionKey key, byte flags[]) throws GSSException {
        // The key's etype alone decides the subclass: 17 yields WrapToken2 and 18 yields
        // KerberosWrapToken. Any other value, such as 23, falls through the switch to the BAD_QOP
        // error.
        int eType = key.getEType();
        try {
            switch (eType) {
            case 17: // AES128-CTS-HMAC-SHA1-96
                return new WrapToken2(
                    tokenType, tokenBytes, tokenOffset, tokenLen,
                    mProp, seqNumber, confidential, key, flags);
            
            case 18: // AES256-CTS-HMAC-SHA1-96
                return new KerberosWrapToken(
                    tokenType, tokenBytes, tokenOffset, tokenLen,
                    mProp, seqNumber, confidential, key, flags);
            }
            
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7],
                new Integer[] {new Integer(eType)});
        } catch (GSSException e) {
            throw e;
        }
        return null; // never reached
    }

    /**
     * Create a Krb5WrapToken2 object from an input stream.
     */
    static Krb5WrapToken2 create(
        int tokenType, InputStream tokenStream, MessageProp mProp,
        int seqNumber, boolean confidential,
        EncryptionKey key, byte flags[]) throws GSSException {
        // The stream counterpart of the factory above: etype 17 maps to StreamWrapToken2, 18 to
        // KerberosStreamWrapToken, and every other etype to BAD_QOP.
        int eType = key.getEType();
        try {
            switch (eType) {
            case 17: // AES128-CTS-HMAC-SHA1-96
                return new StreamWrapToken2(
                    tokenType, tokenStream, mProp, seqNumber, confidential, 
                    key, flags);
                
            case 18: // AES256-CTS-HMAC-SHA1-96
                return new KerberosStreamWrapToken(
                    tokenType, tokenStream, mProp, seqNumber, confidential, 
                    key, flags);
            }
            
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[15],
                new Integer[] {new Integer(eType)});
        } catch (GSSException e) {
            throw e;
        }
        return null; // never reached
    }

    protected Krb5WrapToken2(
        int tokenType, MessageProp mProp, int seqNumber,
        boolean confidential, EncryptionKey key, byte flags[])
        throws GSSException {
        // Check token type for validity.
        if ((tokenType == 1) ||
            (tokenType == 2) ||
            (tokenType == 3))
            this.tokenType = tokenType;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5],
                new Integer[] {new Integer(tokenType)});

        // Checks run in order: token type, then key, then MessageProp, so the first invalid
        // argument decides which error is raised.
        if (key == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4]);

        if (mProp == null)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[6]);

        messageProp = mProp;
        sequenceNumber = seqNumber;
        this.confidential = confidential;
        this.key = key;
        // When flags is null, the default single zero byte stays in place.
        if (flags != null)
            this.flags = flags;
    }

    protected Krb5WrapToken2(
        int tokenType, MessageProp mProp, int seqNumber,
        boolean confidential, EncryptionKey key, byte mic[],
        byte micTrailer[], byte flags[])
        throws GSSException {
        // Validation in the base constructor runs first, so mic and micTrailer are stored only for
        // a token that passed it.
        this(tokenType, mProp, seqNumber, confidential, key, flags);
        this.mic = mic;
        this.micTrailer = micTrailer;
    }

    //     header definition
    //     Octet no  Name  Description
    //     
    //     0..1     TOK_ID  Identification field.
    //                
    //     2         Flags   Attributes field
    //     3..7     Filler  Contains five octets of hex value FF.
    //     8..15    SND.SEQ Sequence number field.
    protected byte[] buildHeader() throws GSSException {

        // The header takes 2 TOK_ID bytes, 1 flag byte and 5 filler bytes, which puts the sequence
        // number at offset 8.
        byte result[] = new byte[16];
        int offset = 0;
        System.arraycopy(tokenId, 0, result, offset, tokenId.length);
        offset += tokenId.length;
        System.arraycopy(flags, 0, result, offset, flags.length);
        offset += flags.length;
        System.arraycopy(filler, 0, result, offset, filler.length);
        offset += filler.length;

        byte seqBytes[] = new byte[4];
        // Only four sequence bytes are produced here, filling offsets 8 to 11 of the 16-byte
        // result.
        writeIntLittleEndian(sequenceNumber, seqBytes, 0);

        System.arraycopy(seqBytes, 0, result, offset, seqBytes.length);
        offset += seqBytes.length;
        return result;
    }

    protected void writeHeader(ByteArrayOutputStream bos)
        throws GSSException {
        if (bos == null)
            I18NException.throwIllegalArgumentException(messages[1]);
        byte token[] = buildHeader();
        bos.write(token, 0, token.length);
    }

    protected DecodedToken parseHeader(byte inToken[]) throws Exception {
		// Copying 16 bytes throws an index exception before any other check when inToken is
		// shorter than 16 bytes.
		byte header[] = new byte[16];
        System.arraycopy(inToken, 0, header, 0, 16);

        int offset = 0;

        //Read TOK_ID
        byte tokID[] = new byte[tokenId.length];
        try {
            System.arraycopy(inToken, offset, tokID, 0, tokenId.length);
            if (!Arrays.equals(tokID, tokenId))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[3]);
        } catch (Exception e) {
            throw e;
        }
        offset += tokenId.length;

        //Read Flags
        byte frmTokenFlags[] = new byte[1];
        System.arraycopy(inToken, offset, frmTokenFlags, 0, 1);
        offset += 1;
        // This overwrites the token's own flags field with the received flag byte, so later header
        // building uses it.
        flags = frmTokenFlags;

        //read filler
        offset += filler.length;

        //Read Sequence Number
        byte seqNumbBuf[] = new byte[8];
        System.arraycopy(inToken, offset, seqNumbBuf, 0, 8);
        // offset is now 16 (2 + 1 + 5 + 8), which is where the checksum is read from.
        offset += 8;

        
        // Calculate the checksum length.
        int checksumLength = CHECKSUM_SIZE;
        
        // Both AES etypes use a 12-byte checksum; any other etype keeps CHECKSUM_SIZE.
        int eType = key.getEType();
        if( eType == 17) {
        	checksumLength = 12;
        } else if (eType == 18) {
        	checksumLength = 12;
        }
        
        try {
            // The token must also hold the checksum. For etype 17, offset 16 plus 12 means any
            // token shorter than 28 bytes fails here.
            if (offset + checksumLength > inToken.length)
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[2]);
        } catch (Exception e) {
            throw e;
        }

        //Read checksum
        byte frmCheckSum[] = new byte[checksumLength];
        System.arraycopy(inToken, offset, frmCheckSum, 0, checksumLength);
        offset += checksumLength;

        // Only the header and the checksum are consumed; any bytes after offset are left for the
        // caller.
        return new DecodedToken(eType, header, seqNumbBuf, frmCheckSum, flags);
    }

    byte[] getMic() throws GSSException {
        // The MIC and its trailer are served only for token type 3; the other types raise
        // UNAVAILABLE with the type as argument.
        if (tokenType == 3)
            return mic;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[16],
            new Integer[] {new Integer(tokenType)});
        return null;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    MessageProp getMessageProp() {
        return messageProp;
    }

    byte[] getMicTrailer() throws GSSException {
        if (tokenType == 3)
            return micTrailer;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[0],
            new Integer[] {new Integer(tokenType)});
        return null;
    }

    abstract void update(byte input[], int offset, int len)
        throws GSSException;

    abstract byte[] finish() throws GSSException;

    /**
     * A hook that subclasses can override while keeping doComputeChecksum as the shared
     * implementation.
     */
    protected byte[] computeChecksum(byte header[], byte data[],
        EncryptionKey key, int usage, boolean token_send_by_context_initiator) throws GSSException {
        return doComputeChecksum(header, data, key, usage, token_send_by_context_initiator);
    }

    protected byte[] doComputeChecksum(byte header[], byte data[],
        EncryptionKey key, int usage, boolean token_send_by_context_initiator) throws GSSException {
        // Compute the checksum over both inputs with the given key usage.
        byte chksum[] = new ChecksumComputer(header, data, key,
            token_send_by_context_initiator, usage).compute();

        // Under unmarshal debugging, this logs the thread name, the header, the data, the checksum
        // and the key usage, in that order.
        if (debugLog.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL,
                messages[12] + Thread.currentThread().getName() +
                messages[9]);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, messages[13]);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, header);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, messages[10]);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, data);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, messages[11]);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL, chksum);
            debugLog.out(Debug.OPTS_CAT_UNMARSHAL,
                messages[8] + usage);
        }
        return chksum;
    }

    static {
        // The array holds 17 entries so that every index from 0 to 16 used by this class is in
        // range.
        String m[] = new String[17];
        Arrays.fill(m, "");
        messages = m;
        tokenId = (new byte []{4, 4});
        filler = (new byte []{-1, -1, -1, -1, -1});
    }
}
