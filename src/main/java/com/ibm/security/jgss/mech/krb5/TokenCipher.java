package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * The checksum (SGN_CKSUM) of an RFC 1964-style token over its 8 header
 * bytes and the data. Triple DES keys (etype 16) take HMAC SHA1 DES3-KD with
 * the sign key usage, through Des3EType; other keys take DES MAC MD5: the
 * MD5 digest encrypted in CBC mode with a zero IV, of which the last 8 bytes
 * are kept. The sequence number and the flag are not part of the checksum.
 */
class TokenCipher
{
    private byte[] header;
    private byte[] data;
    private EncryptionKey key;
    private byte[] checksum;

    TokenCipher(byte[] header, byte[] data, EncryptionKey key, int seq, boolean b)
    {
        this.header = header;
        this.data = data;
        this.key = key;
    }

    /** Returns the checksum over the header and the data. */
    byte[] encrypt()
        throws GSSException
    {
        byte[] input = new byte[header.length + data.length];
        System.arraycopy(header, 0, input, 0, header.length);
        System.arraycopy(data, 0, input, header.length, data.length);
        try {
            if (key.getEType() == 16)
                return new Des3EType().calculateKeyedChecksum(input, 0, input.length,
                                                              key.getBytes(), Des3EType.KD_GSS_DES_MIC);

            SecretKey desKey = Krb5Token.makeDesKey(key.getBytes());
            Cipher cipher = Cipher.getInstance(desKey.getAlgorithm() + "/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(new byte[Krb5Token.DES_BLOCK_SIZE]));
            byte[] block = cipher.doFinal(MessageDigest.getInstance("MD5").digest(input));
            return Arrays.copyOfRange(block, block.length - Krb5Token.CHECKSUM_SIZE, block.length);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /** Computes the checksum of a received token's data, for verify. */
    TokenCipher decrypt()
        throws GSSException
    {
        checksum = encrypt();
        return this;
    }

    /** Tells whether the checksum computed by decrypt is the one received. */
    boolean verify(byte[] received)
    {
        return Arrays.equals(checksum, received);
    }
}
