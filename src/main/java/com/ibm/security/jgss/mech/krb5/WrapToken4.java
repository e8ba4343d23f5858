/*
 * Builds and reads the wrap tokens of a Kerberos GSS mechanism: a token of type 1 turns its held
 * bytes into a signed and optionally encrypted wire token, a type 2 token parses wire bytes into a
 * type 3 token holding the recovered message, and type 3 hands that message out through
 * encodeBody. To sign, the prefix, header, eight random bytes, the data and an end marker are
 * joined and passed through a truncated double HMAC. The sequence number is encrypted using that
 * checksum. The body is encrypted with a key derived from the XOR-masked session key. Reading
 * reverses these steps and rejects a token whose recomputed checksum differs.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ConfounderGenerator;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken4
extends WrapToken3
{
	private static final byte END_MARKER = 0x01;
	private static final int END_MARKER_LENGTH = 1;
	/**
	 * Length of both the random confounder placed before the data and the truncated HMAC checksum.
	 */
	private static final int CHECKSUM_LENGTH = 8;
	private static final byte KEY_XOR_MASK = (byte) 0xf0;
	// constant prefix placed in front of every signed message
	private static final byte[] prefix;
	/**
	 * After the first constructor, buffer holds exactly length bytes starting at offset 0, so
	 * buffer.length and length agree in toBytes.
	 */
	private byte[] buffer;
	private int offset;
	private int length;
	/**
	 * Copy of the message bytes, filled only for type 3 tokens and returned by encodeBody.
	 */
	private byte[] payload;
	private Debug debug = new Debug();
	/**
	 * Message texts for exceptions and debug output, looked up by index.
	 */
	private static final String[] strings;

	/**
	 * Each table entry is XORed character by character with a five-value key, and the result is
	 * interned. The prefix is filled only after the table.
	 */
	static
	{
		String[] encoded = new String[]
		{ "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[20];

		for (int index = 0; index < encoded.length; index++)
		{
			// each character is XORed with a key that cycles over five values
			char[] charArray = encoded[index].toCharArray();
			int i = 0;
			while (i < charArray.length)
			{
				int key;
				switch (i % 5)
				{
				case 0:
					key = 67;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 124;
					break;
				default:
					key = 15;
					break;
				}
				charArray[i] = (char) (charArray[i] ^ key);
				i++;
			}

			decoded[index] = new String(charArray).intern();
		}

		strings = decoded;
		prefix = CryptoUtils.getConstant(13);
	}

	protected WrapToken4(int type, byte[] buffer, int offset, int length,
			MessageProp prop, int sequence, boolean keyIsInitiator,
			EncryptionKey key, ContextInfo context)
			throws GSSException
	{
		super(type, prop, sequence, keyIsInitiator, key, context);

		if (buffer == null)
			I18NException.throwGSSException(
					GSSException.FAILURE, 0,
					strings[18]);

		try
		{
			this.buffer = buffer;
			this.offset = offset;
			this.length = length;

			// The input is copied unless it starts at 0 and runs to the array's end. For example,
			// a 10-byte array with offset 2 and length 5 becomes a new 5-byte array at offset 0.
			// Offset 4 with length 8 fails, since only 6 bytes remain.
			if (offset != 0 || buffer.length - offset != length)
			{
				if (buffer.length - offset < length)
				{
					I18NException.throwGSSException(
							GSSException.FAILURE, 0,
							strings[19],
							new Integer[]
							{ new Integer(buffer.length), new Integer(offset), new Integer(length) });
				}

				byte[] newBuffer = new byte[length];
				System.arraycopy(buffer, offset, newBuffer, 0, length);

				this.buffer = newBuffer;
				this.offset = 0;
			}

			// Only type 3 keeps a separate payload copy. The other types work from buffer.
			if (type == 3)
			{
				payload = new byte[this.length];
				System.arraycopy(this.buffer, this.offset, payload, 0,
						this.length);

			}
		}
		catch (GSSException e)
		{
			throw e;
		}
	}

	protected WrapToken4(int type, MessageProp prop, int sequence,
			boolean keyIsInitiator, EncryptionKey key, ContextInfo context)
			throws GSSException
	{
		super(type, prop, sequence, keyIsInitiator, key, context);
	}

	@Override
	byte[] encodeBody()
	throws GSSException
	{
		// Only a decoded type 3 token has a body to return. Any other type raises a failure.
		if (tokenType == 3)
			return payload;
		else
			I18NException.throwGSSException(
					GSSException.FAILURE, 0,
					strings[1],
					new Integer[] { new Integer(tokenType) });
		return null;
	}

	@Override
	byte[] toBytes()
	throws GSSException
		{
			// Only type 1 tokens, which wrap caller data, can be serialized.
			if (tokenType != 1)
			{
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						strings[12],
						new Integer[]
						{ new Integer(tokenType) });
				return null;
			}

			try
			{
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
				{
					debug.out(Debug.OPTS_CAT_MARSHAL,
							strings[9] + length + strings[11] + offset + strings[8]);
					debug.out(Debug.OPTS_CAT_MARSHAL, buffer);
				}

				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

				// Build the header
				byte header[] = buildHeader();
				// Signed layout is prefix, header, 8 random bytes, the data and one end marker
				// byte. With 5 data bytes this is prefix length plus header length plus 14.
				byte[] msgToSign = new byte[prefix.length + header.length + CHECKSUM_LENGTH
						+ buffer.length + END_MARKER_LENGTH];
				int index = 0;

				System.arraycopy(prefix, 0, msgToSign, 0, prefix.length);
				index += prefix.length;

				System.arraycopy(header, 0, msgToSign, index, header.length);
				index += header.length;

				System.arraycopy(ConfounderGenerator.generate(CHECKSUM_LENGTH), 0, msgToSign, index, CHECKSUM_LENGTH);
				index += CHECKSUM_LENGTH;

				System.arraycopy(buffer, offset, msgToSign, index, length);

				msgToSign[index + length] = END_MARKER;

				// The checksum covers the whole signed message, confounder included. It also feeds
				// the sequence number encryption, so it must be computed first.
				byte[] checksum = computeHmac(key, msgToSign);
				byte[] encodedSequence = new SequenceNumberCodec(
						initiator, checksum, key).encryptSequence(seqNum);

				byte[] result;
				// The key derivation input depends on the mode. One mode uses the plain 4-byte
				// big-endian sequence number, the other the encrypted sequence bytes written into
				// the token. decodeToken picks the same way, so both sides must share the setting.
				if (!GSSUtil.is2478Behavior())
				{
					byte seqNum[] = new byte[4];
					Krb5Token.writeIntBigEndian(this.seqNum, seqNum);
					result = encryptBody(key, seqNum, msgToSign,
							msgProp.getPrivacy());
				}
				else
				{
					result = encryptBody(key, encodedSequence, msgToSign,
							msgProp.getPrivacy());
				}

				// encryptBody drops the first 12 signed bytes. An unencrypted result therefore
				// matches this length only when prefix and header together take 12 bytes, and an
				// encrypted one also needs the cipher to keep the length.
				int expectedLength = CHECKSUM_LENGTH + buffer.length + END_MARKER_LENGTH;
				if (result.length != expectedLength)
				{
					I18NException.throwGSSException(
							GSSException.FAILURE, 0,
							strings[13],
							new Integer[]
							{ new Integer(result.length),
									new Integer(expectedLength) });
				}

				// Wire order is header, encrypted sequence number, 8-byte checksum, then the
				// possibly encrypted confounder, data and marker.
				bytesOut.write(header);
				bytesOut.write(encodedSequence);
				bytesOut.write(checksum);
				bytesOut.write(result);

				return buildToken(bytesOut.toByteArray());
			}
			catch (GSSException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				I18NException.throwGSSException(
						GSSException.FAILURE, 0,
						strings[10],
						new String[] { e.toString() });
				return null;
			}
		}

	@Override
	Krb5Token createChild()
	throws GSSException
	{
		// Only type 2 tokens hold received wire bytes to parse.
		if (this.tokenType != 2)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					strings[14],
					new Integer[]
					{ new Integer(this.tokenType) });
		}

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		{
			debug.out(Debug.OPTS_CAT_UNMARSHAL,
					strings[16] + length + strings[17] + offset + strings[15]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, buffer);
		}

		return decodeToken(parseMechToken(buffer, offset, length));
	}

	protected Krb5Token decodeToken(byte[] token)
	throws GSSException
	{
		try
		{
			// parse the token
			TokenData data = parseToken(token);

			SequenceNumberCodec codec = new SequenceNumberCodec(initiator,
					data.getChecksum(), key);

			// The sequence number is recovered using the received checksum before the body is
			// touched.
			int sequence = codec.verifySequence(data.getSequenceNumber());
			boolean confidential = true;
			byte[] msg = null;

			int info = data.getInfo();

			// Info 7 marks an encrypted body and info 9 a plain one. Any other value is rejected
			// as a bad QOP.
			if (info == 7)
			{
				confidential = true;
				if (!GSSUtil.is2478Behavior())
				{
					byte seqNum[] = new byte[4];
					Krb5Token.writeIntBigEndian(sequence, seqNum);
					msg = decryptBody(key, seqNum, data.getBody());
				}
				else
				{
					msg = decryptBody(key, data.getSequenceNumber(), data.getBody());
				}
			}
			else if (info == 9)
			{
				msg = data.getBody();
				confidential = false;
			}
			else
			{
				I18NException.throwGSSException(
						GSSException.BAD_QOP, 0,
						strings[3],
						new Integer[] { new Integer(info) });
			}

			// strip the confounder and the end marker
			byte[] body = new byte[msg.length - CHECKSUM_LENGTH - END_MARKER_LENGTH];
			System.arraycopy(msg, CHECKSUM_LENGTH, body, 0, body.length);

			// compute the check sum
			byte[] mic_header = data.getHeader();
			// The checksum is recomputed over prefix, header and the whole decrypted message,
			// confounder and end marker included, to match what toBytes signed.
			byte[] msgToSign = new byte[prefix.length + mic_header.length
					+ msg.length];
			System.arraycopy(prefix, 0, msgToSign, 0, prefix.length);
			System.arraycopy(mic_header, 0, msgToSign, prefix.length,
					mic_header.length);
			System.arraycopy(msg, 0, msgToSign, prefix.length + mic_header.length,
					msg.length);
			byte[] calChecksum = computeHmac(key, msgToSign);

			if (!Arrays.equals(calChecksum, data.getChecksum()))
			{
				I18NException.throwGSSException(GSSException.BAD_MIC, 0,
						strings[2]);
			}

			MessageProp msgProp = new MessageProp(false);
			msgProp.setPrivacy(confidential);

			// The recovered body becomes a type 3 token. Its privacy flag records whether the body
			// was encrypted.
			return new WrapToken4(3, body, 0,
					body.length, msgProp, sequence, initiator, key,
					encInfoForType(info, key));
		}
		catch (GSSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(
					GSSException.FAILURE, 0,
					strings[4],
					new String[] { e.toString() });
			return null;
		}
	}

	private byte[] encryptBody(EncryptionKey encKey, byte[] sequenceNumber,
			byte[] msgToSign, boolean confidential)
	throws Exception {
		// the leading 12 bytes of the signed message are not part of the body
		int skip = 12;
		byte[] plainBody = new byte[msgToSign.length - skip];
		System.arraycopy(msgToSign, skip, plainBody, 0, plainBody.length);

		// Without privacy, the signed bytes after the skipped part are sent as they are.
		if (!confidential)
			return plainBody;

		return CryptoUtils.crypt(deriveKey(encKey, sequenceNumber), plainBody, 0,
				plainBody.length, true);
	}

	private byte[] decryptBody(EncryptionKey encKey, byte[] sequenceNumber,
			byte[] encryptedBody)
	throws Exception {
		byte[] decryptedData = CryptoUtils.crypt(deriveKey(encKey, sequenceNumber),
				encryptedBody, 0, encryptedBody.length, false);

		// A decrypted body shorter than 9 bytes cannot hold the confounder and end marker that
		// decodeToken strips.
		if (decryptedData.length < (END_MARKER_LENGTH + CHECKSUM_LENGTH))
		{
			I18NException.throwGSSException(
					GSSException.FAILURE, 0,
					strings[0],
					new Integer[]
					{ new Integer(decryptedData.length),
							new Integer(END_MARKER_LENGTH + CHECKSUM_LENGTH) });
		}

		return decryptedData;
	}

	// derives the encryption key from the masked session key and the given input
	private byte[] deriveKey(EncryptionKey encKey, byte[] sequenceNumber)
	throws Exception {
		byte[] oldKeyValue = encKey.getBytes();
		byte[] newKeyValue = new byte[oldKeyValue.length];
		for (int i = 0; i < oldKeyValue.length; i++)
		{
			// Each key byte is flipped in its upper four bits. For example, 0x12 becomes 0xE2.
			newKeyValue[i] = (byte) ((oldKeyValue[i] ^ KEY_XOR_MASK) & 0xff);
		}

		EncryptionKey newKey = new EncryptionKey(newKeyValue,
				encKey.getEType(), encKey.getKeyVersionNumber());

		// The masked key and the given sequence bytes are passed to DerivedChecksumKey with a
		// third argument of 0, and its output is the cipher key.
		DerivedChecksumKey derivedKey = new DerivedChecksumKey(newKey, sequenceNumber,
				0);

		return derivedKey.deriveKey();
	}

	private byte[] computeHmac(EncryptionKey key, byte[] msgToSign) throws Exception
    {
		// The message is hashed first. The HMAC is then taken over this digest, keyed by an HMAC
		// of the session key with the signature constant.
		byte[] digest = MessageDigest.getInstance(strings[6]).digest(msgToSign);
		Mac mac = Mac.getInstance(strings[7]);

        byte[] signature = CryptoUtils.hmac(mac,
        		CryptoUtils.hmac(mac, key.getBytes(), CryptoUtils.SIGNATURE_KEY), digest);

        int size = CHECKSUM_LENGTH;

        // A longer signature is cut to its first 8 bytes, so a 20-byte result keeps bytes 0 to 7.
        // A shorter one is an error.
        if (signature.length > size)
        {
            byte[] newSignature = new byte[size];
            System.arraycopy(signature, 0, newSignature, 0, size);
            signature = newSignature;
        }
        else if (signature.length != size)
        {
            I18NException.throwGSSException(
                    GSSException.FAILURE, 0,
                    strings[5],
                    new Integer[]
                    { new Integer(signature.length), new Integer(size) });
        }

        return signature;
		}
}
