/*
 * Wrap token whose received bytes come from an InputStream instead of a byte array. The
 * constructor accepts only a non-null stream and stores it. createChild is allowed only in mode 2:
 * it reads one mechanism token from the stream and passes it to the inherited parseToken, which
 * builds the accepted WrapToken exactly as for an array-backed token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends WrapToken
{
    /**
     * Source read by createChild; it is assigned only when the constructor receives a non-null
     * stream.
     */
    private InputStream stream;

    /**
     * Message templates for this class's two error paths: index 0 for a wrong mode in createChild,
     * index 1 for a null stream.
     */
    private static final String[] messages2;
    static {
        final String[] mess2 = new String[2];
        mess2[0] = decode("");
        mess2[1] = decode("");

        messages2 = mess2;
    }

    // Message strings are stored XOR-masked with a repeating five-value mask.
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructor used for message generation.
     * The stream is an InputStream carrying an array of bytes to be sent
     * to the peer.
     */
    protected StreamWrapToken(int usage,
                              InputStream stream,
                              MessageProp inputMessageProp,
                              int sequenceNumber,
                              boolean initiator,
                              EncryptionKey encKey,
                              ContextInfo contextInfo)
        throws GSSException
    {
        super(usage, inputMessageProp, sequenceNumber,
              initiator, encKey, contextInfo);
        // A null stream is reported as a FAILURE instead of being stored, so createChild can read
        // from the field without its own null check.
        if (stream != null)
            this.stream = stream;
        else
            I18NException.throwGSSException(
		GSSException.FAILURE, 0, messages2[1]);
    }

    @Override
    Krb5Token createChild()
        throws GSSException
    {
        // Parsing is tied to mode 2; any other mode fails with FAILURE and the mode value is
        // passed along as the message argument.
        if (mode != 2)
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0, messages2[0],
                                            new Integer[] {new Integer(mode)});

        // The stream is read here, at parse time, not in the constructor; the bytes it yields then
        // follow the same parseToken path as an array-backed token.
        return parseToken(readMechToken(stream));
    }
}
