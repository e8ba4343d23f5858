/*
 * Builds the byte layout of a GSS channel binding (initiator address, acceptor address,
 * application data), hashes it into a 16-byte digest and compares that digest with a received one.
 * The constructor copies the caller's binding into package-visible fields. serialize fills
 * bindingData, computeDigest hashes it into digest, and verifyDigest runs both on demand before
 * comparing, so callers of matches need not order those calls themselves. zeroDigest supplies an
 * all-zero value of the same length, and the static initializer prepares the messages and debug
 * logger used throughout.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindingHash extends ChannelBinding
{
    /**
     * Cached output of serialize; it is null until serialize runs and is not rebuilt afterwards,
     * so later field changes do not reach the hash.
     */
    private byte bindingData[];
    /**
     * Cached hash of bindingData set by computeDigest; verifyDigest only recomputes it while it is
     * still null.
     */
    private byte digest[];
    HostAddress initiatorAddress;
    HostAddress acceptorAddress;
    byte applicationData[];
    /**
     * Four zero bytes written in place of any absent length, address or application-data block.
     */
    static final byte zeroAddress[] = {
        0, 0, 0, 0
    };
    private static Debug debug;
	private static final String[] strings;

	ChannelBindingHash(ChannelBinding channelbinding)
    {
        super(channelbinding.getInitiatorAddress(), channelbinding.getAcceptorAddress(), channelbinding.getApplicationData());
        bindingData = null;
        digest = null;
        initiatorAddress = null;
        acceptorAddress = null;
        applicationData = null;
        // Both fields are assigned new HostAddress objects here, so they are non-null right after
        // construction.
        initiatorAddress = new HostAddress(channelbinding.getInitiatorAddress());
        acceptorAddress = new HostAddress(channelbinding.getAcceptorAddress());
        byte data[] = channelbinding.getApplicationData();
        if(data != null)
        {
            // The application data is copied, so later changes to the caller's array cannot alter
            // the serialized input.
            applicationData = new byte[data.length];
            System.arraycopy(data, 0, applicationData, 0, data.length);
        }
    }

    byte[] serialize()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // Each address is written as its type, then its length and raw bytes; a missing byte array
        // writes one zero block instead, and a missing HostAddress writes two.
        if(initiatorAddress != null)
        {
            byte bytes[] = Krb5Token.intToBytes(initiatorAddress.addrType);
            bytearrayoutputstream.write(bytes, 0, bytes.length);
            if(initiatorAddress.address != null)
            {
                bytes = Krb5Token.intToBytes(initiatorAddress.address.length);
                bytearrayoutputstream.write(bytes, 0, bytes.length);
                bytearrayoutputstream.write(initiatorAddress.address, 0, initiatorAddress.address.length);
            } else
            {
                bytearrayoutputstream.write(zeroAddress, 0, zeroAddress.length);
            }
        } else
        {
            bytearrayoutputstream.write(zeroAddress, 0, zeroAddress.length);
            bytearrayoutputstream.write(zeroAddress, 0, zeroAddress.length);
        }
        if(acceptorAddress != null)
        {
            byte bytes[] = Krb5Token.intToBytes(acceptorAddress.addrType);
            bytearrayoutputstream.write(bytes, 0, bytes.length);
            if(acceptorAddress.address != null)
            {
                bytes = Krb5Token.intToBytes(acceptorAddress.address.length);
                bytearrayoutputstream.write(bytes, 0, bytes.length);
                bytearrayoutputstream.write(acceptorAddress.address, 0, acceptorAddress.address.length);
            } else
            {
                bytearrayoutputstream.write(zeroAddress, 0, zeroAddress.length);
            }
        } else
        {
            bytearrayoutputstream.write(zeroAddress, 0, zeroAddress.length);
            bytearrayoutputstream.write(zeroAddress, 0, zeroAddress.length);
        }
        // Application data is length-prefixed, e.g. 3 bytes give the length encoding of 3 followed
        // by those 3 bytes; absent data gives a zero block.
        if(applicationData != null)
        {
            byte bytes[] = Krb5Token.intToBytes(applicationData.length);
            bytearrayoutputstream.write(bytes, 0, bytes.length);
            bytearrayoutputstream.write(applicationData, 0, applicationData.length);
        } else
        {
            bytearrayoutputstream.write(zeroAddress, 0, zeroAddress.length);
        }
        // The result is cached so verifyDigest does not serialize again.
        bindingData = bytearrayoutputstream.toByteArray();
        debug.out(Debug.OPTS_CAT_MARSHAL, strings[6]);
        debug.out(Debug.OPTS_CAT_MARSHAL, bindingData);
        return bindingData;
    }

    byte[] computeDigest()
        throws GSSException
    {
        // serialize must run first; otherwise the call fails with UNAVAILABLE.
        if(bindingData == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        try
        {
            MessageDigest messagedigest = MessageDigest.getInstance(strings[4]);
            messagedigest.update(bindingData);
            digest = messagedigest.digest();
            // The digest must be exactly 16 bytes, the same length zeroDigest produces.
            if(digest.length != 16)
            {
                digest = null;
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new Integer[] {
                    new Integer(digest.length), new Integer(16)
                });
            }
            debug.out(Debug.OPTS_CAT_MARSHAL, strings[2]);
            debug.out(Debug.OPTS_CAT_MARSHAL, digest);
            return digest;
        }
        catch(GSSException gssexception)
        {
            // Rethrown unchanged so the length error keeps its own code and is not rewrapped by
            // the generic handler below.
            throw gssexception;
        }
        catch(Exception exception)
        {
            // Any other exception, such as getInstance rejecting the algorithm name, becomes a
            // FAILURE carrying the exception's text.
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new String[] {
                exception.toString()
            });
            return null;
        }
    }

    static byte[] zeroDigest()
    {
        // Sixteen bytes, matching the digest length that computeDigest requires.
        byte zeros[] = new byte[16];
        for(int i = 0; i < zeros.length; i++)
            zeros[i] = 0;

        debug.out(Debug.OPTS_CAT_MARSHAL, strings[0]);
        return zeros;
    }

    private boolean verifyDigest(byte expected[])
        throws GSSException
    {
        // A null expected digest is an error rather than a mismatch.
        if(expected == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7]);
        if(bindingData == null)
            serialize();
        if(digest == null)
            computeDigest();
        return Arrays.equals(digest, expected);
    }

    protected static boolean matches(ChannelBindingHash channelbindinghash, byte expected[])
        throws GSSException
    {
        // With no local binding object the check passes whatever expected holds.
        boolean matched = true;
        if(channelbindinghash != null)
            matched = channelbindinghash.verifyDigest(expected);
        return matched;
    }

    @Override
    public boolean equals(Object obj)
    {
        try
        {
            if(obj != null && (obj instanceof ChannelBindingHash))
            {
                ChannelBindingHash channelbindinghash = (ChannelBindingHash)obj;
                if(!Arrays.equals(applicationData, channelbindinghash.applicationData))
                    return false;
                // Initiators match when both are null or when this side is non-null and equal; a
                // null here against a non-null there fails.
                if(!(initiatorAddress == null && channelbindinghash.initiatorAddress == null)
                    && !(initiatorAddress != null && initiatorAddress.equals(channelbindinghash.initiatorAddress)))
                    return false;
                if(acceptorAddress == null && channelbindinghash.acceptorAddress == null)
                    return true;
                return acceptorAddress != null ? acceptorAddress.equals(channelbindinghash.acceptorAddress) : false;
            }
            // Non-ChannelBindingHash objects fall back to the ChannelBinding comparison.
            return super.equals(obj);
        }
        catch(Exception exception)
        {
            // Any exception raised while comparing is reported as inequality.
            return false;
        }
    }

    HostAddress getInitiatorHostAddress()
    {
        return initiatorAddress;
    }
    
    // the message strings are stored XOR-masked with a repeating five-value key
    static
    {
        String decoded[] = {
            "", "", "", "", "", "", "", ""
        };
        // Position k uses the key chosen by k % 5, so the sixth character (k = 5) reuses the first
        // key; each result is interned before strings is published.
        for(int i = 0; i < decoded.length; i++)
        {
            char chars[] = decoded[i].toCharArray();
            for(int k = 0; k < chars.length; k++)
            {
                int key;
                switch(k % 5)
                {
                case 0:
                    key = 59;
                    break;

                case 1:
                    key = 29;
                    break;

                case 2:
                    key = 68;
                    break;

                case 3:
                    key = 72;
                    break;

                default:
                    key = 82;
                    break;

                }
                chars[k] = (char)(chars[k] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
        // Created after strings; serialize, computeDigest and zeroDigest all log through it.
        debug = new Debug();
    }
}
