package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * Encrypts, decrypts and decodes sequence number fields depending on the
 * encryption type of the key.
 * 
 */
class DerivedSequenceCodec {

	/**
	 * The jgss debugger
	 */
	private Debug debug = new Debug();

	/**
	 * Formats byte arrays as hex for debug output.
	 */
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	private static final String[] messages = new String[] {
			/* 0 */decode(""),
			/* 1 */decode(""),
			/* 2 */decode(""),
			/* 3 */decode(""),
			/* 4 */decode(""),
			/* 5 */decode(""),
			/* 6 */decode(""),
			/* 7 */decode(""),
			/* 8 */decode(""),
			/* 9 */decode(""),
			/* 10 */decode(""),
			/* 11 */decode(""),
			/* 12 */decode(""),
			/* 13 */decode(""),
			/* 14 */decode(""),
			/* 15 */decode(""),
			/* 16 */decode("") };

	/**
	 * Reverses the XOR masking of the message strings.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int index = 0;
		if (chars.length > 0) do {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 12;
				break;
			case 1:
				mask = 87;
				break;
			case 2:
				mask = 1;
				break;
			case 3:
				mask = 119;
				break;
			default:
				mask = 97;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Returns the encrypted 8-byte sequence number field for this token. The
	 * sequence number is followed by filler bytes set from the initiator flag.
	 * Triple DES keys (etype 16) use des3 encryption, AES keys (etypes 17 and
	 * 18) leave the field unencrypted, other keys use DES in CBC mode.
	 * 
	 * @exception GSSException
	 *                with major codes:
	 * 
	 *                GSSException.FAILURE (mech-specified status value)
	 * 
	 */
	byte[] encryptSequence(int nextSeqNumber, boolean isInitiator,
			byte[] dataCryptBytes, EncryptionKey encryptionKey)
			throws GSSException {
		try {

			byte[] b = new byte[8];
			Krb5Token.writeIntLittleEndian(nextSeqNumber, b, 0);

			// Fill with initiator flag out to 8-byte boundary.
			int upperByte = (isInitiator ? 0 : -1);
			for (int cnt = 4; cnt < b.length; cnt++)
				b[cnt] = (byte) upperByte;

			debug.out(Debug.OPTS_CAT_MARSHAL, messages[12] + nextSeqNumber);
			debug.out(Debug.OPTS_CAT_MARSHAL, b);

			byte[] encryptedSequence = null;
			if (encryptionKey.getEType() == 16) {

				encryptedSequence = des3Crypt(b, encryptionKey.getBytes(),
						dataCryptBytes, Cipher.ENCRYPT_MODE);
			} else if (encryptionKey.getEType() == 17 ||
					encryptionKey.getEType() == 18)
				encryptedSequence = b;
			else {

				Cipher desCipher;
				desCipher = Cipher
						.getInstance(messages[14]);
				IvParameterSpec spec = new javax.crypto.spec.IvParameterSpec(
						dataCryptBytes, 0,
						8);
	
				desCipher.init(Cipher.ENCRYPT_MODE,
						Krb5Token.makeDesKey(encryptionKey.getBytes()), spec,
						new SecureRandom());
	
				encryptedSequence = desCipher.doFinal(b);
			}

			if (encryptedSequence.length != 8)
				I18NException
						.throwGSSException(
								GSSException.FAILURE,
								0,
								messages[15],
								new Integer[] {
										new Integer(encryptedSequence.length),
										new Integer(8) });

			debug.out(Debug.OPTS_CAT_MARSHAL, messages[16] +
					hexEncoder.encode(encryptedSequence));
			return encryptedSequence;

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[13], new String[] { e.toString() });
		}

		return null; // keep compiler happy.

	} // encryptSequence().

	/**
	 * Returns the unencrypted 8-byte sequence number field. For AES keys
	 * (etypes 17 and 18) the bytes are also written to the debug output.
	 * 
	 * @exception GSSException
	 *                with major codes:
	 * 
	 *                GSSException.FAILURE (mech-specified status value)
	 * 
	 */
	byte[] sequenceBytes(int nextSeqNumber, boolean isInitiator,
			EncryptionKey encryptionKey)
			throws GSSException {

		byte[] b = new byte[8];
		Krb5Token.writeIntLittleEndian(nextSeqNumber, b, 0);

		if ((encryptionKey.getEType() != 17 &&
		encryptionKey.getEType() != 18)) {
			return b;
		} else {
			debug.out(Debug.OPTS_CAT_MARSHAL, messages[0] + hexEncoder.encode(b));
			return b;
		}
	}

	/**
	 * Decrypts the 8-byte sequence number field, verifies its filler bytes
	 * against the initiator flag and returns the sequence number.
	 * 
	 * @exception GSSException
	 *                with major codes:
	 * 
	 *                GSSException.FAILURE (explains with unspecified
	 *                mech-specified status value; tampering and invalid or
	 *                unsupported encryption types are reported this way too)
	 */
	int decryptSequence(byte[] clientSequenceBytes,
			boolean isInitiator, byte[] expectingBytes, EncryptionKey encryptionKey)
			throws GSSException {
		try {

			// Work on a copy of the encrypted bytes.
			byte[] cipherByteSequence = new byte[clientSequenceBytes.length];
			System.arraycopy(clientSequenceBytes, 0, cipherByteSequence, 0,
					clientSequenceBytes.length);

			byte[] decryptedSequence = null;
			if (encryptionKey.getEType() == 16) {

				decryptedSequence = des3Crypt(cipherByteSequence,
						encryptionKey.getBytes(), expectingBytes,
						Cipher.DECRYPT_MODE);
			} else if (encryptionKey.getEType() == 17 ||
					encryptionKey.getEType() == 18)
				decryptedSequence = cipherByteSequence;
			else {

				Cipher desCipher;
				desCipher = Cipher
						.getInstance(messages[11]);

				IvParameterSpec spec = new javax.crypto.spec.IvParameterSpec(
						expectingBytes, 0,
						8);
				desCipher.init(Cipher.DECRYPT_MODE,
						Krb5Token.makeDesKey(encryptionKey.getBytes()),
						spec,
						new SecureRandom());

				decryptedSequence = desCipher.doFinal(cipherByteSequence);

			}

			if (decryptedSequence.length != 8)
				I18NException
						.throwGSSException(
								GSSException.FAILURE,
								0,
								messages[8],
								new Integer[] {
										new Integer(decryptedSequence.length),
										new Integer(8) });

			debug.out(Debug.OPTS_CAT_UNMARSHAL,
					messages[10] +
							hexEncoder.encode(decryptedSequence));

			// The filler bytes must carry the peer's direction flag.
			byte expectedVal = isInitiator ? (byte) 0xFF : (byte) 0;
			for (int cnt = 4; cnt < 8; cnt++) {
				if (decryptedSequence[cnt] != expectedVal)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[7]);
			}

			// Read the sequence number from the decrypted bytes.
			int sequenceNumber = Krb5Token
					.readIntLittleEndian(decryptedSequence);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6] + sequenceNumber);

			return sequenceNumber;

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[9], new String[] { e.toString() });
		}

		return -1;// Dumb compiler.

	}

	/**
	 * Returns the sequence number from an unencrypted 8-byte sequence number
	 * field. Only AES keys (etypes 17 and 18) are accepted.
	 * 
	 * @throws GSSException
	 *             with major code GSSException.FAILURE (explains with
	 *             unspecified mech-specified status value, or unsupported
	 *             encryption type)
	 */
	int decodeSequence(byte[] sequenceBytes, boolean isInitiator,
			EncryptionKey encryptionKey)
			throws GSSException {
		try {

			// Work on a copy of the sequence bytes.
			byte[] cipherByteSequence = new byte[sequenceBytes.length];
			System.arraycopy(sequenceBytes, 0, cipherByteSequence, 0,
					sequenceBytes.length);

			byte[] decryptedSequence = null;
			if ((encryptionKey.getEType() == 17) ||
					(encryptionKey.getEType() == 18)) {
				decryptedSequence = cipherByteSequence;
			}

			if (decryptedSequence.length != 8)
				I18NException
						.throwGSSException(
								GSSException.FAILURE,
								0,
								DerivedSequenceCodec.messages[2],
								new Integer[] {
										new Integer(decryptedSequence.length),
										new Integer(8) });

			debug.out(Debug.OPTS_CAT_UNMARSHAL, DerivedSequenceCodec.messages[3] +
					hexEncoder.encode(decryptedSequence));

			// Read the sequence number from the decoded bytes.
			int sequenceNumber = Krb5Token
					.readIntLittleEndian(decryptedSequence);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, DerivedSequenceCodec.messages[4] +
					sequenceNumber);

			return sequenceNumber;

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					DerivedSequenceCodec.messages[1], new String[] { e
							.toString() });
		}
		return -1; // Keep Dumb compiler.

	}

	/**
	 * Runs des3 in the given cipher mode, using the first 8 bytes of ivBytes
	 * as the initialization vector.
	 * 
	 * @throws Exception
	 */
	private byte[] des3Crypt(byte[] seqBytes, byte[] key, byte[] ivBytes,
			int cipherMode) throws Exception {
		if (ivBytes.length < 8)
			I18NException
					.throwGSSException(
							GSSException.FAILURE,
							0,
							messages[5],
							new Integer[] {
									new Integer(ivBytes.length),
									new Integer(8) });

		byte[] iv = new byte[8];

		System.arraycopy(ivBytes, 0, iv, 0, 8);

		return Des3EType
				.des3encrypt(seqBytes, iv, key, cipherMode);
	}

} // class: DerivedSequenceCodec
