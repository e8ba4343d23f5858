/*
 * Unwraps a wrap token whose body is read from an InputStream instead of a byte array. The
 * constructor passes the header values to KrbWrapToken and requires a stream. unwrap then checks
 * the token type, reads the whole stream and passes the bytes to the inherited unwrapToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken3 extends KrbWrapToken
{

    /**
     * Source of the token body; it is read only once unwrap runs.
     */
    private InputStream inputStream;
	private static final String[] strings;

    protected StreamWrapToken3(int type, byte[] token, InputStream in, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key)
        throws GSSException
    {
        super(type, token, prop, seqNumber, initiator, key);
        // A null stream fails construction immediately, so unwrap can rely on inputStream being
        // set.
        if(in != null)
            inputStream = in;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2]);
    }

    @Override
    Krb5Token unwrap()
        throws GSSException
    {
        byte buffer[] = null;
        // Only token type 2 is accepted; any other type fails with the offending type in the
        // message.
        if(tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[] {
                new Integer(tokenType)
            });
        try
        {
            // readAllBytes reads until end of stream, so the stream must end where the token ends.
            buffer = inputStream.readAllBytes();
        }
        catch(IOException ioexception)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
        }
        // buffer is non-null here, because a failed read has already thrown.
        return unwrapToken(buffer);
    }
    
    // the message strings are stored XOR-masked with a repeating five-value key
    static
    {
        String decoded[] = {
            "", "", ""
        };
        // Same masking scheme as the other message tables, with this class's own five keys.
        for(int i = 0; i < decoded.length; i++)
        {
            char chars[] = decoded[i].toCharArray();
            for(int k = 0; k < chars.length; k++)
            {
                int key;
                switch(k % 5)
                {
                case 0:
                    key = 52;
                    break;

                case 1:
                    key = 92;
                    break;

                case 2:
                    key = 74;
                    break;

                case 3:
                    key = 93;
                    break;

                default:
                    key = 69;
                    break;

                }
                chars[k] = (char)(chars[k] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }
}
