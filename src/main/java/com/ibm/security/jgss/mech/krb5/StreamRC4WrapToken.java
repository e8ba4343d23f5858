package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * RC4-HMAC token of the Krb5WrapToken family read from a stream; its twin of
 * the WrapToken3 family, Rc4StreamWrapToken, does the work.
 */
class StreamRC4WrapToken extends RC4WrapToken
{
    StreamRC4WrapToken(int mode, InputStream in, MessageProp msgProp, int seq,
                       boolean initiator, EncryptionKey key, ContextInfo type)
        throws GSSException
    {
        super(mode, msgProp, seq, initiator, key, type,
              new Rc4StreamWrapToken(mode, in, msgProp, seq, initiator, key, type));
    }
}
