package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2 extends WrapToken2 {

    private InputStream stream;

    private static final String MESSAGES[] = {
        decode(""), decode("")
    };

    /**
     * Reverses the character obfuscation applied to the message strings.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 86;
                    break;
                case 1:
                    k = 72;
                    break;
                case 2:
                    k = 24;
                    break;
                case 3:
                    k = 15;
                    break;
                default:
                    k = 124;
                    break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }

    /**
     * Creates a {@code StreamWrapToken2} that reads its token from a stream.
     *
     * @param tokenType type of this token
     * @param stream stream the token is read from
     * @param msgProp GSS interface message properties
     * @param sequence sequence number
     * @param confidential confidentiality property
     * @param key session key
     * @param flags token flags
     *
     * @exception GSSException if an error occurs.
     */
    protected StreamWrapToken2(int tokenType,
                               InputStream stream,
                               MessageProp msgProp, int sequence,
                               boolean confidential, EncryptionKey key,
                               byte[] flags)
        throws GSSException {

        super(tokenType, msgProp, sequence, confidential, key, flags);

        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(
                    GSSException.FAILURE, 0,
                    MESSAGES[1]);
        }
    }


    /**
     * Reads the token from the stream and creates a child token from it.
     *
     * @return a child token to this one.
     */
    @Override
    Krb5Token createChild() throws GSSException {

        if (tokenType != 2) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                MESSAGES[0],
                new Integer[] {new Integer(tokenType)});
        }

        return unwrapFrom(readMechToken(stream));

    }
}
