/*
 * Turns an input stream into the source of an incoming wrap token. The constructor passes the key,
 * sequence number and flags to the parent token, keeps the stream, and rejects null with a GSS
 * failure. createChild accepts only token type 2, reads one mechanism token from the stream, and
 * passes it to the inherited decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosStreamWrapToken extends KerberosWrapToken
{

	/**
	 * Assigned only in the constructor, so it is non-null whenever construction succeeds.
	 */
	private InputStream stream;

	private static final String[] STREAM_MESSAGES = {
		decodeStreamMessage(""), decodeStreamMessage("")
	};

	/**
	 * Unmasks a stored message string (XOR with a repeating five value mask).
	 */
	private static String decodeStreamMessage(String masked)
	{
		char[] chars = masked.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int mask;
			// The mask repeats by index modulo five, so the sixth character uses the first mask
			// again.
			switch (i % 5) {
				case 0:
					mask = 22;
					break;
				case 1:
					mask = 59;
					break;
				case 2:
					mask = 115;
					break;
				case 3:
					mask = 14;
					break;
				default:
					mask = 82;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Constructor for WrapStreams
	 */
	protected KerberosStreamWrapToken
	(
		int tokType,
		InputStream iStream,
		MessageProp msgProp,
		int seqNum,
		boolean confidential,
		EncryptionKey key,
		byte flags[]
	) throws GSSException
	{
		// super class sets key
		super(tokType, msgProp, seqNum, confidential, key, flags);

		// data is set
		if (iStream != null) {
			stream = iStream;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, STREAM_MESSAGES[0]);			
		}
	}
	
	@Override
	Krb5Token createChild() throws GSSException
	{
		// check the correct token type here
		if (tokenType != 2) {
			// Any other token type throws here, before the stream is read.
			I18NException.throwGSSException(GSSException.FAILURE, 0, STREAM_MESSAGES[1], new Integer[] {new Integer(tokenType)});
		}
		
		// The bytes come from the stream instead of a held array, but then go through the same
		// decoding path as array-based tokens.
		return decodeToken(readMechToken(stream));
	}

}
