/*
 * Presents a WrapToken3-family RC4 token as a Krb5WrapToken: the superclass keeps the mode,
 * message properties, sequence number, key and context info, while byte output, child creation and
 * the token body come from the twin. Subclasses supply their own twin through the protected
 * constructor, as StreamRC4WrapToken does with a stream reader.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * RC4-HMAC (RFC 4757) token of the Krb5WrapToken family; its twin of the
 * WrapToken3 family, WrapToken4, does the work.
 */
class RC4WrapToken extends Krb5WrapToken
{
    private WrapToken3 twin;

    RC4WrapToken(int mode, byte[] buf, int offset, int len, MessageProp msgProp, int seq,
                 boolean initiator, EncryptionKey key, ContextInfo type)
        throws GSSException
    {
        this(mode, msgProp, seq, initiator, key, type,
             new WrapToken4(mode, buf, offset, len, msgProp, seq, initiator, key, type));
    }

    protected RC4WrapToken(int mode, MessageProp msgProp, int seq, boolean initiator,
                           EncryptionKey key, ContextInfo type, WrapToken3 twin)
        throws GSSException
    {
        super(mode, msgProp, seq, initiator, key, type);
        this.twin = twin;
    }

    @Override
    byte[] toBytes()
        throws GSSException
    {
        return twin.toBytes();
    }

    @Override
    Krb5Token createChild()
        throws GSSException
    {
        // The twin's child must be a WrapToken3, or the cast fails; the new wrapper takes mode 3
        // and the child's message properties, sequence number and context info, but keeps this
        // token's initiator flag and key.
        WrapToken3 child = (WrapToken3) twin.createChild();
        return new RC4WrapToken(3, child.msgProp, child.getSeqNum(), initiator,
                                encKey, child.encInfo, child);
    }

    /**
     * The twin checked the checksum of the token's body when it parsed it;
     * the data given must be that body.
     */
    @Override
    void processInput(byte[] buf, int offset, int len)
        throws GSSException
    {
        if (mode != 3)
            throw new GSSException(GSSException.UNAVAILABLE, 0, "mode " + mode);

        byte[] body = twin.encodeBody();
        // The range comparison also compares lengths, so a slice that is shorter or longer than
        // the body fails even when one is a prefix of the other.
        if (!Arrays.equals(buf, offset, offset + len, body, 0, body.length))
            throw new GSSException(GSSException.BAD_MIC);
    }

    @Override
    byte[] getToken()
        throws GSSException
    {
        return twin.encodeBody();
    }
}
