package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/*******************************************************************************
 * Support for Kerberos wrap() and unwrap() tokens that provide support for
 * message confidentiality and integrity.
 ******************************************************************************/
class KrbWrapToken extends BaseToken {
	private Debug debug = new Debug();
	private byte[] inputToken;
	private int tokenOffset;
	private int tokenLength;
	private byte[] payload;
	private boolean privacy = false;

	/**
	 * A constructor for the Per message token.
	 * 
	 * @param tokenType
	 *          The token type
	 * @param payload
	 *          The data; the region given by offset and length is copied
	 *          unless it already spans the whole array
	 * @param msgProp
	 *          The {@link org.ietf.jgss.MessageProp} object
	 * @param outToken
	 *          The output token whose first byte carries the privacy flag, or null
	 */
	KrbWrapToken(int tokenType, byte[] payload, int offset, int length,
			MessageProp msgProp, int seq, boolean initiator, EncryptionKey key, byte[] outToken)
			throws GSSException {
    super(tokenType, outToken, msgProp, seq, initiator, key);
	  if (payload == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[15]);
		}

		inputToken = payload;
		tokenOffset = offset;
		tokenLength = length;

		if (tokenOffset != 0 || ((inputToken.length - tokenOffset) != tokenLength)) {
			if ((inputToken.length - tokenOffset) >= tokenLength) {
				byte[] newToken = new byte[tokenLength];
				System.arraycopy(inputToken, tokenOffset, newToken, 0,
						tokenLength);
				inputToken = newToken;
				tokenOffset = 0;
			} else {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[14], new Integer[] { new Integer(
								inputToken.length), new Integer(tokenOffset),
								new Integer(tokenLength) });
			}
		}

		if (tokenType == 3) {
			this.payload = new byte[tokenLength];
			System.arraycopy(inputToken, tokenOffset, this.payload, 0, tokenLength);
		}

		if (outToken != null) {
			outputToken = outToken;
			if ((outputToken[0] & PRIVACY_MASKS[0]) == PRIVACY_MASKS[0]) {
				msgProp.setPrivacy(true);
			} else {
				msgProp.setPrivacy(false);
			}
		}
		this.privacy = msgProp.getPrivacy();
	}

	/**
	 * A constructor for the Per message token.
	 * 
	 * @param tokenType
	 *          The token type
	 * @param outToken
	 *          The output token whose first byte carries the privacy flag, or null
	 * @param msgProp
	 *          The {@link org.ietf.jgss.MessageProp} object
	 */
	protected KrbWrapToken(int tokenType, byte[] outToken, MessageProp msgProp,
			int seq, boolean initiator, EncryptionKey key)
			throws GSSException {
    super(tokenType, outToken, msgProp, seq, initiator, key);
		if (outToken != null) {
			outputToken = outToken;
			if ((outputToken[0] & PRIVACY_MASKS[0]) == PRIVACY_MASKS[0]) {
				msgProp.setPrivacy(true);
			} else {
				msgProp.setPrivacy(false);
			}
		}
		this.privacy = msgProp.getPrivacy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.security.jgss.mech.krb5.BaseToken#getPayload()
	 */
	@Override
	byte[] getPayload() throws GSSException {
		if (tokenType == 3) {
			return payload;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[16],
					new Integer[] { new Integer(tokenType) });
		}
		return null;
	}

	/**
	 * Builds the wrap token from the plaintext data: the full header followed
	 * either by the data and its checksum or by the encrypted data.
	 * 
	 * @return the wrap token
	 * @throws GSSException
	 */
	@Override
	byte[] wrap() throws GSSException {

		if (tokenType != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[6], new Integer[] { new Integer(tokenType) });
		}

		int keyUsage;

		try {

			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL,
						messages[3] + tokenLength + messages[8] + tokenOffset + messages[9]);
				debug.out(Debug.OPTS_CAT_MARSHAL, inputToken);
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] header = buildHeader();
			byte[] seq = new DerivedSequenceCodec().sequenceBytes(seqNumber, initiator, key);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[2]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, seq);

			// now the full Header (Header + Seq) is in one byte array
			byte[] fullHeader = new byte[16];
			System.arraycopy(header, 0, fullHeader, 0, header.length);
			System.arraycopy(seq, 0, fullHeader, header.length, seq.length);

			keyUsage = initiator ? 24 : 22;

			// Without privacy the data is followed by its checksum; with privacy
			// the data and the full header are encrypted together
			byte[] checkSumBuf = null;
			byte[] confidential = null;

			if (!privacy) {
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
					debug.out(Debug.OPTS_CAT_MARSHAL, messages[11]);
				checkSumBuf = computeChecksum(fullHeader, inputToken, tokenOffset,
						tokenLength, keyUsage, this.key);
				// the checksum length goes into bytes 4 and 5 of the header
				fullHeader[4] = (byte) (checkSumBuf.length >>> 8);
				fullHeader[5] = (byte) (checkSumBuf.length);
			} else {
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
					debug.out(Debug.OPTS_CAT_MARSHAL, messages[13]);
				byte[] concat = new byte[tokenLength + fullHeader.length];
				System.arraycopy(inputToken, tokenOffset, concat, 0, tokenLength);
				System.arraycopy(fullHeader, 0, concat, tokenLength,
						fullHeader.length);
				EncryptedData encryptedData = new EncryptedData(this.key, concat,
						null, keyUsage);
				confidential = encryptedData.getBytes();
			}

			stream.write(fullHeader);

			if (confidential == null) {
        stream.write(inputToken);
        stream.write(checkSumBuf);
			} else {
			  stream.write(confidential);
			}

			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[4]);
				debug.out(Debug.OPTS_CAT_MARSHAL, fullHeader);
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[1]);
				debug.out(Debug.OPTS_CAT_MARSHAL, checkSumBuf);
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[0]);
				debug.out(Debug.OPTS_CAT_MARSHAL, (confidential == null) ? inputToken : confidential);
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[12]);
				debug.out(Debug.OPTS_CAT_MARSHAL,
						messages[7] + keyUsage);
			}
			return stream.toByteArray();

		} catch (GSSException e) {
			throw e;
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE,
					e.returnCode(), messages[5],
					new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10],
				new String[] { e.toString() });
		}

		return null;
	}

	/**
	 * Returns the payload of a GSSToken.
	 * 
	 * @return the payload of a GSSToken.
	 * @throws GSSException
	 */
	@Override
	Krb5Token unwrap() throws GSSException {

		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[34],
					new Integer[] { new Integer(tokenType) });
		}

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[35]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, inputToken);
		}

		return unwrapToken(inputToken);
	}

	/**
	 * Creates and returns a Krb5Token from the tokenBuf. This method contains the
	 * core code base of <b>unwrap()</b> method.
	 * 
	 * @param tokenBuf
	 * @return Krb5Token from TokenBuffer
	 * @throws GSSException
	 */
	protected Krb5Token unwrapToken(byte[] tokenBuf) throws GSSException {
		try {
			ParsedToken token = parseToken(tokenBuf);

			if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
				debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[32]);
			}

			byte[] originalMessage = null;
			byte[] inMic = null;
			byte[] msgToken = token.getEncoded();
			byte[] decrypted = token.getData();

			byte[] calculatedMic;

			int keyUsage = initiator ? 22 : 24;

			this.privacy = token.isPrivacy();

			if (!this.privacy) {
				if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[31]);
				}
				// the last 12 bytes are the checksum
				if (decrypted == null || decrypted.length < 12)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[30]);
				originalMessage = new byte[decrypted.length - 12];
				System.arraycopy(decrypted, 0, originalMessage, 0,
						originalMessage.length);

				inMic = new byte[12];
				System.arraycopy(decrypted, (decrypted.length - 12),
						inMic, 0, inMic.length);
				calculatedMic = computeChecksum(token.getHeader(), originalMessage,
						0, originalMessage.length, keyUsage, this.key);

				if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[29] +
								Thread.currentThread().getName() +
								messages[18]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[17]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, token.getHeader());
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[28]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, originalMessage);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[19]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, calculatedMic);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[33] + tokenOffset
								+ messages[27] + tokenLength);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[24]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[25] + keyUsage);
				}

				if (token.getLength() != calculatedMic.length)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[30]);

				if (!MessageDigest.isEqual(calculatedMic, inMic)) {
					if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
						debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[20]);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, inMic);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, calculatedMic);
					}
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[26]);
				}

			} else {

				if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[22]);
				}
				Decryptor decryptor = new Decryptor();
				decryptor.decrypt(decrypted, this.key.getBytes(), null, keyUsage);
				decrypted = decryptor.decryptedData(null);

				// the trailing 16 bytes are the encrypted full header, which must
				// match the header received in clear
				if (decrypted == null || decrypted.length < 16)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[30]);
				originalMessage = new byte[decrypted.length - 16];
				System.arraycopy(decrypted, 0, originalMessage, 0, originalMessage.length);
				if (!MessageDigest.isEqual(Arrays.copyOfRange(decrypted, originalMessage.length, decrypted.length), token.getHeader()))
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[26]);
			}
			if (debug.on()) {
				debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[23]);
			}

			int sequenceNumber = new DerivedSequenceCodec().decodeSequence(token.getSequence(), initiator, this.key);
			MessageProp tmpMsgProp = new MessageProp(this.privacy);

			return new KrbWrapToken(3, originalMessage, 0, originalMessage.length, tmpMsgProp,
					sequenceNumber, this.initiator, this.key, msgToken);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[21],
					new String[] { e.toString() });
		}

		return null;
	}

	private static final String[] messages = new String[36];
  static {
	// the message texts are stored XOR-encoded
	String[] encoded = {
		"", "", "", "", "", "",
		"", "", "", "", "", "",
		"", "", "", "", "", "",
		"", "", "", "", "", "",
		"", "", "", "", "", "",
		"", "", "", "", "", "" };
	for (int i = 0; i < encoded.length; i++) {
		messages[i] = decode(encoded[i]);
	}
	}

	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 12;
					break;
				case 3:
					mask = 30;
					break;
				default:
					mask = 52;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
  
}
