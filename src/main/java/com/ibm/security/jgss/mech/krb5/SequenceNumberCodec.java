package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class SequenceNumberCodec {

	/**
	 * The jgss debugger
	 */
	private Debug debug = new Debug();

	private boolean initiator;
	private byte[] keyBytes;
	private EncryptionKey encryptionKey;

	private static final int ZERO = '\0'; // Constant zero ascii value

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
			/* 11 */decode(""), };

	/**
	 * Reverses the XOR masking of the message strings.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 94;
				break;
			case 1:
				mask = 26;
				break;
			case 2:
				mask = 4;
				break;
			case 3:
				mask = 7;
				break;
			default:
				mask = 47;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * Constructor to create codec for encoding and decoding sequence number
	 * fields in tokens.
	 * 
	 * @param isInitiator
	 *            indicates whether encoded by initiator or acceptor.
	 * @param pKeyBytes
	 *            key bytes used together with the encryption key to build the
	 *            derived key.
	 * @param encKey
	 *            encryption key used when encoding and decoding the sequence
	 *            number field.
	 */
	SequenceNumberCodec(boolean isInitiator, byte[] pKeyBytes,
			EncryptionKey encKey) {

		if (encKey == null)
			I18NException.throwIllegalArgumentException(messages[6]);

		if (pKeyBytes == null)
			I18NException.throwIllegalArgumentException(messages[5]);

		initiator = isInitiator;
		keyBytes = pKeyBytes;
		encryptionKey = encKey;
	}

	/**
	 * Returns the encrypted sequence number field for this token. The 8-byte
	 * input holds the sequence number followed by filler bytes set from the
	 * initiator flag; the result is truncated to 8 bytes.
	 * 
	 * @exception GSSException
	 *                with major codes:
	 * 
	 *                GSSException.FAILURE (explains with unspecified
	 *                mech-specified status value (minor code).
	 * 
	 */
	byte[] encryptSequence(int sequenceNumber) throws GSSException {

		try {
			byte[] encryptedSequence;

			byte[] b = new byte[8];

			Krb5Token.writeIntBigEndian(sequenceNumber, b);

			int upperByte = (initiator ? ZERO : -1);
			Arrays.fill(b, 4, b.length, (byte) upperByte);

			debug.out(Debug.OPTS_CAT_MARSHAL, messages[4] + sequenceNumber +
					messages[3] + initiator);

			debug.out(Debug.OPTS_CAT_MARSHAL, b);

			byte[] encrypted = CryptoUtils.crypt(
					derivedKey().deriveKey(), b, 0, b.length, true);

			int seqSize = 8;

			if (encrypted.length > seqSize) {
				// Keep only the leading seqSize bytes.
				encryptedSequence = new byte[seqSize];
				System.arraycopy(encrypted, 0, encryptedSequence, 0,
						seqSize);
			} else {
				if (encrypted.length < seqSize)
					I18NException.throwGSSException(GSSException.FAILURE, 0,
							messages[0], new Integer[] {
									new Integer(encrypted.length),
									new Integer(seqSize) });
				encryptedSequence = encrypted;
			}

			debug.out(Debug.OPTS_CAT_MARSHAL, messages[2]);
			debug.out(Debug.OPTS_CAT_MARSHAL, encryptedSequence);

			return encryptedSequence;

		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[1], new String[] { e.toString() });
			return null; // keep compiler happy.
		}

	}

	/**
	 * Decrypts the sequence number field and verifies its filler bytes
	 * against the initiator flag.
	 * 
	 * @param encryptedSequenceNumberBytes
	 *            the encrypted sequence number field.
	 * 
	 * 
	 * @exception GSSException
	 *                with major codes:
	 * 
	 *                GSSException.BAD_MIC (possible tampering indicated
	 *                explained with mech-specified status value)
	 * 
	 *                GSSException.FAILURE (explains with unspecified
	 *                mech-specified status value)
	 */

	int verifySequence(byte[] encryptedSequenceNumberBytes)
			throws GSSException {
		try {

			byte[] b;
			byte[] computedChecksum = CryptoUtils.crypt(
					derivedKey().deriveKey(), encryptedSequenceNumberBytes,
					0, encryptedSequenceNumberBytes.length, false);

			int seqSize = 8;

			if (computedChecksum.length > seqSize) {

				b = new byte[seqSize];

				// Keep only the leading seqSize bytes.
				System.arraycopy(computedChecksum, 0, b, 0,
						seqSize);
			} else {
				if (computedChecksum.length < seqSize)
					I18NException.throwGSSException(GSSException.FAILURE, 0,
							messages[7], new Integer[] {
									new Integer(computedChecksum.length),
									new Integer(seqSize) });
				b = computedChecksum;
			}

			debug.out(Debug.OPTS_CAT_MARSHAL, messages[10]);
			debug.out(Debug.OPTS_CAT_MARSHAL, b);

			// The filler bytes must carry the peer's direction flag.
			byte expectedVal = (byte) (initiator ? 0xFF : ZERO);
			for (int cnt = 4; cnt < 8; cnt++) {
				if (b[cnt] != expectedVal)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[9]);
			}

			// Read the sequence number from the decrypted bytes.
			int sequenceNumber = Krb5Token.readIntBigEndian(b);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[8] + sequenceNumber);
			return sequenceNumber;
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[11], new String[] { e.toString() });
		}

		return -1; // Keep compiler happy.
	}

	/*
	 * Returns the derived key source used to encrypt and decrypt the sequence
	 * number field.
	 */
	private DerivedChecksumKey derivedKey() {

		return new DerivedChecksumKey(encryptionKey,
				keyBytes, 0);

	}
} // class: SequenceNumberCodec
