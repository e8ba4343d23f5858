package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapToken extends Krb5WrapToken2
{

    private byte data[];
    private int offset;
    private int length;
    private byte payload[];

	private static final String[] MESSAGES = {
		decodeMessage(""), decodeMessage(""), decodeMessage(""), decodeMessage(""),
		decodeMessage(""), decodeMessage(""), decodeMessage(""), decodeMessage(""),
		decodeMessage(""), decodeMessage(""), decodeMessage(""), decodeMessage(""),
		decodeMessage(""), decodeMessage(""), decodeMessage(""), decodeMessage(""),
		decodeMessage(""), decodeMessage(""), decodeMessage(""), decodeMessage("")
	};

	/**
	 * Unmasks a stored message string (XOR with a repeating five value mask).
	 */
	private static String decodeMessage(String masked)
	{
		char[] chars = masked.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 74;
					break;
				case 1:
					mask = 22;
					break;
				case 2:
					mask = 70;
					break;
				case 3:
					mask = 10;
					break;
				default:
					mask = 112;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
	
	/**
	 * Constructor for incoming WrapGSSApplicationTokens
	 */
	protected KerberosWrapToken
	(
		int tokType,
		byte data[],
		int offset,
		int length,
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
		setData(data, offset, length, flags);
	}


	/**
	 * Constructor for outgoing WrapGSSApplicationTokens
	 */
	protected KerberosWrapToken
	(
		int tokType,
		MessageProp msgProp, 
		int seqNum, 
		boolean confidential,
		EncryptionKey key, 
		byte flags[]
	) throws GSSException
	{
		// super class sets key
		super(tokType, msgProp, seqNum, confidential, key, flags);
	}


	/**
	 * Constructor for CHILD
	 */
	private KerberosWrapToken
	(
		int tokType,
		byte data[],
		int offset,
		int length,
		MessageProp msgProp, 
		int seqNum, 
		boolean confidential,
		EncryptionKey key, 
		byte flags[],
		byte mic[],
		byte micTrailer[]
	) throws GSSException
	{
		// super class sets key, flags, mic
		super(tokType, msgProp, seqNum, confidential, key, mic, micTrailer, flags);
	
		// data is set
		setData(data, offset, length, flags);
	}

	
	private void setData(byte data[], int offset, int length, byte updateFlags[]) throws GSSException {

		if (data == null) {
			// cannot use a null reference
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[18]);
		}

		this.data = data;
		this.offset = offset;
		this.length = length;

		if ((offset != 0) || (data.length - offset != length)) {
			if (data.length - offset < length) {
				// offset, length is NOT correct
				I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[19], new Integer[] {new Integer(data.length), new Integer(offset), new Integer(length)});
			} 

			// offset, length is correct
			// make a copy of the packet
			byte newData[] = new byte[length];
			System.arraycopy(data, offset, newData, 0, length);
				
			this.data = newData;
			this.offset = 0;
		}

		if (updateFlags != null) {
			// need to update super classes flags to match this token
			flags = updateFlags;
		}
		
		if (tokenType == 3) {
			// this is an incoming token, keep a copy of its payload
			payload = new byte[length];
			System.arraycopy(this.data, this.offset, payload, 0, length);
		}
	}

	/**
	 * Write the representation of this token.
	 *
	 * @returns the representation of this token.
	 * @exception GSSException If encoding of the token fails.
	 */
	@Override
	byte[] toBytes() throws GSSException
	{
		// reject the non-outgoing token type here
		if (tokenType != 1) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[0], new Integer[] {new Integer(tokenType)});
		}

		try {
			if (debugLog.on(Debug.OPTS_CAT_MARSHAL)) {
				debugLog.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[1] + length + MESSAGES[2]  + offset + MESSAGES[3] );
				debugLog.out(Debug.OPTS_CAT_MARSHAL, data);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			byte header[] = buildHeader();
			bos.write(header);

			int keyUsage;
			if (confidential) {
				keyUsage = 25;
			} else {
				keyUsage = 23;
			}
			
			byte checksum[] = computeChecksum(header, data, key, keyUsage, true);
			bos.write(checksum);

			return bos.toByteArray();
		} catch (GSSException e) {
			// re-throw
			throw e;
		} catch (Exception e) { 
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[4], new String[] {e.toString()});
		}

		// NOTREACHED
		return null;
	}
	
	@Override
	Krb5Token createChild() throws GSSException
	{
		// check the correct token type here
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[17], new Integer[] {new Integer(tokenType)});
		}


		if (debugLog.on(Debug.OPTS_CAT_UNMARSHAL)) {
			// log the token
			debugLog.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[16]);
			
			// log the complete token bytes
			debugLog.out(Debug.OPTS_CAT_UNMARSHAL, data);
		}
		
		return decodeToken(data);
	}


	/**
	 * Parse a WrapGSSApplicationToken.
	 *
	 * @param token the token to be parsed.
	 * @return the decoded token
	 * @exception GSSException If decoding of the token fails
	 */
	protected Krb5Token decodeToken(byte token[]) throws GSSException
	{
		try {
			// parse and check the correctness of the wrap token
			DecodedToken decoded = parseHeader(token);
			
			// Decode and verify the sequence number
			int seqNum = (new DerivedSequenceCodec()).decodeSequence(decoded.getSequence(), confidential, key);

			MessageProp msgProp = new MessageProp(false);

			return (new KerberosWrapToken(3, token, 0, token.length, msgProp, seqNum, confidential, key, decoded.getFlags(), decoded.getMic(), decoded.getMicTrailer()));
		} catch (GSSException e) {
			// re-throw
			throw e;
		} catch (Exception e) { 
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[6], new String[] {e.toString()});
		}

		// NOTREACHED
		return null;
	}


	/**
	 * Update the MIC with more data.
	 *
	 * @param data the input data
	 * @param pos the offset in data
	 * @param len the number of bytes to use
	 */
	@Override
	void update(byte[] data, int pos, int len) throws GSSException
	{
		if (tokenType != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[9], new Integer[] {new Integer(tokenType)});
		}

		// check the data matches
		byte line[] = new byte[len];
		System.arraycopy(data, pos, line, 0, len);

		// Determine the key usage of the MIC.
		int keyUsage;

		if (confidential) {
			keyUsage = 23;
		} else {
			keyUsage = 25;
		}
			
		byte checksum[] = computeChecksum(micTrailer, line, key, keyUsage, true);

		if (debugLog.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debugLog.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[13] + Thread.currentThread().getName() + MESSAGES[12]);

			debugLog.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[14]);
			debugLog.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
		
			debugLog.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[7]);
			debugLog.out(Debug.OPTS_CAT_UNMARSHAL, line);

			debugLog.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[8] + keyUsage);
		}

		// check of MIC failed
		if (!Arrays.equals(checksum, mic)) {
			if (debugLog.on(Debug.OPTS_CAT_UNMARSHAL)) {
				debugLog.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[10]);
				debugLog.out(Debug.OPTS_CAT_UNMARSHAL, mic);
				debugLog.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
			}
	
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[15]);
		}
	}

	

	/**
	 * Returns the data contained in this incoming token.
	 *
	 * @returns a byte[] containing the data that was encapsulated in this 
	 * incoming token.
	 * @exception GSSException if this is not an incoming token.
	 */
	@Override
	byte[] finish() throws GSSException
	{
		if (tokenType == 3) {
			// this is an incoming wrap token
			return payload;
		}
		
		// is outgoing, should never get here
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[5], new Integer[] {new Integer(tokenType)});
		
		// NOTREACHED
		return null;
	}

}
