/*
 * Builds and checks Kerberos 5 GSS wrap tokens. A type 1 instance holds caller plaintext, and
 * wrap() emits a 16-byte header and sequence block followed either by the plaintext and a checksum
 * or by the ciphertext of the plaintext plus that block. A type 2 instance holds a received token;
 * unwrap() hands it to decodeToken, which either verifies the checksum or decrypts and compares
 * the embedded header copy. decodeToken then returns a new type 3 instance whose plaintext
 * getPayload() exposes. The type is fixed at construction, and each operation rejects the wrong
 * type.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken5 extends BaseToken {

	private static final int PAD_SIZE = 16;
    private Debug debug = new Debug();
	//Plaintext
	private byte[] data;
	
	//Offset of the data in the plaintext buffer
	private int offset;
	
	//Length of the plaintext data only
	private int length;
	
	//Copy of the data of an unwrapped token, returned by getPayload()
	private byte[] payload;
	
	//Confidentiality
	private boolean privacy = false;	
	
	/**
	 * Size of the clear header plus sequence block; decodeToken strips this many trailing bytes
	 * from decrypted data as the encrypted header copy.
	 */
	static final int HEADER_SIZE = 16;
	
	private static final String strings[];

	static {
		// Message table built once at class load; code elsewhere reads entries by index for errors
		// and debug text, so the order of entries must be kept.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	//Strings are stored masked with a repeating five-value XOR key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 29;
					break;
				case 1:
					mask = 102;
					break;
				case 2:
					mask = 123;
					break;
				case 3:
					mask = 79;
					break;
				default:
					mask = 30;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes each decoded message a shared canonical string instance.
		return new String(chars).intern();
	}
	
	/**
	 * Stores the plaintext slice and, when a received token is given, takes the privacy flag from
	 * it rather than from the caller.
	 */
	WrapToken5(int type, byte[] buf, int offset, int len, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] inToken) throws GSSException {
		super(type, inToken, msgProp, seqNumber, initiator, key);
		if (buf == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[19]);
		}
		try {
			data = buf;
			this.offset = offset;
			length = len;
			privacy = msgProp.getPrivacy();
			//Copy stream
			if ((offset != 0) || ((buf.length - offset) != len)) {
				//Verify length
				if ((buf.length - offset) < len) {
					// Raised when the slice runs past the buffer, e.g. a 20-byte buffer with
					// offset 4 and len 20 leaves only 16 bytes.
					I18NException.throwGSSException(GSSException.FAILURE, 0, strings[18], new Integer[] { new Integer(buf.length), new Integer(offset), new Integer(len)});
				}
				// Example: a 20-byte buffer with offset 4 and len 10 copies bytes 4 to 13 into a
				// new 10-byte array and resets offset to 0. After the constructor, offset is 0 and
				// data holds exactly length bytes in both branches, which wrap() relies on when it
				// writes the whole data array.
				byte[] copy = new byte[len];
				System.arraycopy(buf, offset, copy, 0, len);
				data = copy;
				this.offset = 0;
			} 
			// Type 3 instances are unwrap results; their plaintext is copied into payload for
			// getPayload().
			if (type == 3) {
                payload = new byte[length];
                System.arraycopy(data, this.offset, payload, 0, length);
            }
			//Set up the token component, if present
			if (inToken != null) {
				// The flag bit in the token's first byte decides privacy, and msgProp is updated
				// so the caller sees the value the token carries.
				outputToken = inToken;
				if ((outputToken[0] & PRIVACY_MASKS[0]) == PRIVACY_MASKS[0]) {
				    msgProp.setPrivacy(true);
				} else {
				    msgProp.setPrivacy(false);
				}
			}
			// Read again because the header check above may have changed the flag.
			privacy = msgProp.getPrivacy();
		} 
		catch (GSSException e) {
			throw e;
		}
	}
	
	/**
	 * Constructor for tokens that carry no separate plaintext; data, offset and length keep their
	 * defaults.
	 */
	protected WrapToken5(int type, byte[] inToken, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key) throws GSSException {
		super(type, inToken, msgProp, seqNumber, initiator, key);
		try {
			if (inToken != null) {
				outputToken = inToken;
				if ((outputToken[0] & PRIVACY_MASKS[0]) == PRIVACY_MASKS[0]) {
				    msgProp.setPrivacy(true);
				} else {
				    msgProp.setPrivacy(false);
				}
			}
			privacy = msgProp.getPrivacy();
		} catch (RuntimeException e) {
			throw e;
		}		
	}
	
	@Override
	byte[] getPayload() throws GSSException {
		// Only unwrap results have a payload; any other type raises a failure naming that type.
		if (tokenType == 3) {
			return payload;
		}
		else { 
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[20], new Integer[] {new Integer(tokenType)});
		}
		return null;
	}
	
	/*
	 * Builds the wrap token
	 */
	@Override
	byte[] wrap() throws GSSException {
		// Only type 1 tokens can be sealed.
		if (tokenType != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[28], new Integer[] {new Integer(tokenType)});
		}
		try {
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[26] + length + strings[33] + offset + strings[34]);
				debug.out(Debug.OPTS_CAT_MARSHAL, data);
			}
			ByteArrayOutputStream byteArrayBuilder = new ByteArrayOutputStream();
			byte[] header = buildHeader();
			//Render the sequence number as a byte[]
			byte[] sequenceArray = new DerivedSequenceCodec().sequenceBytes(seqNumber, initiator, key);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[30]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, sequenceArray);
			//Header followed by the sequence number
			byte[] buf = new byte[16];
			System.arraycopy(header, 0, buf, 0, header.length);
			System.arraycopy(sequenceArray, 0, buf, header.length, sequenceArray.length);
			byte[] hashedBytes = null;
			byte[] payloadOctet = null;
			// Key usage follows direction: 24 when the initiator seals, 22 when the acceptor does;
			// decodeToken picks the opposite value, so each side checks with the sender's usage.
			int keyUsage = 22;
			if (initiator) {
				keyUsage = 24;
			}
			if (!privacy) {
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
					debug.out(Debug.OPTS_CAT_MARSHAL, strings[21]);
				// The checksum covers the 16-byte block and the plaintext, computed before bytes 4
				// and 5 are written below.
				hashedBytes = computeChecksum(buf, data, offset, length, keyUsage, key);
				//Set the checksum length in the header
				buf[4] = (byte) (hashedBytes.length >>> 8);
				buf[5] = (byte) hashedBytes.length;
			}
			else {
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
					debug.out(Debug.OPTS_CAT_MARSHAL, strings[24]);
				//Encrypt the data followed by the header and sequence number
				byte[] hashedData = new byte[length + buf.length];
				System.arraycopy(data, offset, hashedData, 0, length);
				System.arraycopy(buf, 0, hashedData, length, buf.length);
				EncryptedData encryptedData = new EncryptedData(key, hashedData, null, keyUsage);
				payloadOctet = encryptedData.getBytes();
			}
			// Output is the clear block, then either plaintext plus checksum or the ciphertext
			// alone.
			byteArrayBuilder.write(buf);
			if (payloadOctet == null) {
				byteArrayBuilder.write(data);
				byteArrayBuilder.write(hashedBytes);
			}
			else {
				byteArrayBuilder.write(payloadOctet);
			}
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[22]);
				debug.out(Debug.OPTS_CAT_MARSHAL, buf);
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[29]);
				debug.out(Debug.OPTS_CAT_MARSHAL, hashedBytes);
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[31]);
				debug.out(Debug.OPTS_CAT_MARSHAL, payloadOctet != null ? payloadOctet : data);
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[25]);
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[23] + keyUsage);
			}
			return byteArrayBuilder.toByteArray();
		} 
		catch (GSSException e) {
			throw e;
		}
		catch (KrbException krb) {
			// Kerberos failures keep their return code as the GSS minor status.
			I18NException.throwGSSException(GSSException.FAILURE, krb.returnCode(), strings[27], new String[] { krb.toString() });
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[32], new String[] { e.toString()});
		}
		return null;
	}
	
	@Override
	Krb5Token unwrap() throws GSSException {
		// Only type 2 tokens, which hold a received token in data, can be unwrapped.
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[] {new Integer(tokenType)});
		}
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[0]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
		}
		try {			
			return decodeToken(data);
		}
		catch (GSSException e) {
			throw e;
		}
	}
	
	protected Krb5Token decodeToken(byte[] inComingToken) throws GSSException {
		try {
			ParsedToken parsedToken = parseToken(inComingToken);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[6]);
			byte[] header = null;
			byte[] decryptedBytes = null;
			header = parsedToken.getEncoded();
			byte[] data = parsedToken.getData();
			// Uses the sender's key usage: a token reaching the initiator was sealed by the
			// acceptor with 22, and the reverse gives 24.
			int keyUsageValue = 24;
			if (initiator) {
			    keyUsageValue = 22;
			}
			try {
				privacy = parsedToken.isPrivacy();
				if (privacy) {
					com.ibm.security.krb5.internal.crypto.Decryptor cipher = new com.ibm.security.krb5.internal.crypto.Decryptor();
					cipher.decrypt(data, key.getBytes(), null, keyUsageValue);
					byte[] decryptedData = cipher.decryptedData(null);
					// Example: 36 decrypted bytes give a 20-byte message, and the last 16 bytes
					// must equal the clear header.
					decryptedBytes = new byte[decryptedData.length - HEADER_SIZE];
					System.arraycopy(decryptedData, 0, decryptedBytes, 0, decryptedBytes.length);
					//The encrypted copy of the header must match the header received in clear
					if (!Arrays.equals(Arrays.copyOfRange(decryptedData, decryptedBytes.length, decryptedData.length), parsedToken.getHeader())) {
						I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[9]);
					}
				}
				else {
					if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[12]);
					}
					//The last 12 bytes carry the checksum
					int messageSize = data.length - 12;
					byte[] payload = new byte[messageSize];
					System.arraycopy(data, 0, payload, 0, payload.length);
					byte[] saveSignature = new byte[12];
					System.arraycopy(data, messageSize, saveSignature, 0, saveSignature.length);
					// Recomputes the checksum over the received header and message with the same
					// usage the sender used.
					byte[] recomputedHashedBytes = computeChecksum(parsedToken.getHeader(), payload, 0, payload.length, keyUsageValue, key);
					if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[13] + Thread.currentThread().getName() + strings[8]);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[5]);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, parsedToken.getHeader());
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[10]);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, payload);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[14]);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, recomputedHashedBytes);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[17] + offset + strings[4] + length);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[2]);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[7] + keyUsageValue);
					}
					// The checksum length recorded in the header must match the recomputed length
					// before the bytes are compared.
					if (parsedToken.getLength() != recomputedHashedBytes.length) {
						I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[11]);
					}
					if (!Arrays.equals(recomputedHashedBytes, saveSignature)) {
						if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
							debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[16]);
							debug.out(Debug.OPTS_CAT_UNMARSHAL, saveSignature);
							debug.out(Debug.OPTS_CAT_UNMARSHAL, recomputedHashedBytes);
						}
						I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[9]);
					}
					decryptedBytes = payload;
				}
				if (debug.on()) {
				    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[3]);	  
				}
				// The sequence number is recovered from the received block with the same direction
				// and key used to encode it.
				int sequenceInt = new DerivedSequenceCodec().decodeSequence(parsedToken.getSequence(), initiator, key);
				MessageProp localMsgProp = new MessageProp(privacy);
				// The received header is passed as inToken, so the new token reads its privacy
				// flag from the header's first byte.
				return new WrapToken5(3, decryptedBytes, 0, decryptedBytes.length, localMsgProp, sequenceInt, initiator, key, header);
			}
			catch (GSSException e) {
				throw e;
			}
		} 
		catch (GSSException e) {
			throw e;
		}
		catch (Exception e) {
			// Any other exception becomes a FAILURE carrying its text.
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[15], new String[] { e.toString() });
		}
		return null;
	}
}
