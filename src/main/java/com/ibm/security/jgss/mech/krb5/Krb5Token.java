/*
 * Base for Kerberos mechanism tokens. It wraps a token body in a GSS token header carrying the
 * Kerberos mechanism OID, and it strips and checks that header on input from either a byte range
 * or a stream. It also supplies little- and big-endian integer packing and DES/AES secret-key
 * construction for subclasses, which in turn supply toBytes and createChild. Errors go through
 * I18NException with text from the MESSAGES table, which the static initializer fills when the
 * class is initialized.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class Krb5Token
{
  /**
   * Two 0xFF bytes; BYTE_FF is the same value as a single byte.
   */
  final static byte[] FILLER_BYTES = { -1, -1 };
  final static byte BYTE_ZERO = 0;
  final static byte BYTE_FF = -1;
  final static int HDR_OFFSET_0 = 0;
  final static int HDR_OFFSET_2 = 2;
  final static int HDR_OFFSET_4 = 4;
  final static int HDR_OFFSET_6 = 6;
  protected static byte[] SIGN_ALG_ID = { 1 };
  protected static byte[] SEAL_ALG_ID = { 2 };

  protected static byte[] SEQ_DIR_ID = { 4 };
  /**
   * Sizes below are in bytes.
   */
  final static int TOKEN_VERSION = 1;
  final static int LEVEL_INTEGRITY = 2;
  final static int LEVEL_PRIVACY = 3;
  final static int DES_BLOCK_SIZE = 8;
  final static int CONFOUNDER_SIZE = 8;

  final static int CHECKSUM_SIZE = 8;

  final static int AES_BLOCK_SIZE = 16;

  protected static Debug debugLog = new Debug();

  /**
   * Starts null, and nothing in this class assigns it.
   */
  protected EncryptionKey key = null;

  protected static final int MECH_TOKEN_TYPE = 15;
  protected static final int NO_FLAGS = 0;
  protected static final int SIGN_CKSUM_TYPE = 13;
  protected static final int SEAL_FLAGS = 0;
  protected static final int PAD_LENGTH = 0;
  protected static final int AES_TOKEN_TYPE = 22;
  protected static final int DES_TOKEN_TYPE = 23;
  protected static final int KEY_USAGE_SIGN = 24;
  protected static final int KEY_USAGE_SEAL = 25;

  /**
   * Returns the ASN.1 encoding that TokenHeader produces for the Kerberos OID together with
   * tokenBytes as the inner token.
   */
  byte[] buildToken(byte[] tokenBytes)
    throws GSSException
  {
    TokenHeader theHeader = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, tokenBytes);

    return theHeader.asn1Encode();
  }

  /**
   * Copies buf[offset, offset+len) into its own array so the header parser sees only that range,
   * then returns the inner mechanism token. A mechanism OID other than Kerberos gives
   * DEFECTIVE_TOKEN. Any other exception, such as an offset or len outside buf during the copy,
   * becomes FAILURE carrying that exception's text.
   */
  static byte[] parseMechToken(byte[] buf, int offset, int len)
    throws GSSException
  {
    try
    {
      byte[] temp = new byte[len];
      System.arraycopy(buf, offset, temp, 0, len);

      TokenHeader theHeader = new TokenHeader(temp, true);

      Oid theMech = theHeader.getMechanism();
      try
      {
        if (!(theMech.equals(GSSManagerImpl.MECH_TYPE_KRB5)))
        {
          I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[5], new String[] { theMech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });
        }
      }
      catch (GSSException e) { throw e;
      }

      return theHeader.getMechToken();
    }
    catch (GSSException e) {
      throw e;
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[4], new String[] { e.toString() });
    }
    // Reached only if the throw helper returns without throwing; Java requires a return on this
    // path.
    return null;
  }

  /**
   * Same check as parseMechToken, but the header is parsed straight from the stream, so the header
   * and body are consumed from tokenIn; the error texts come from different table entries.
   */
  static byte[] readMechToken(InputStream tokenIn)
    throws GSSException
  {
    try
    {
      TokenHeader theHeader = new TokenHeader(tokenIn, true);

      Oid theMech = theHeader.getMechanism();
      try
      {
        if (!(theMech.equals(GSSManagerImpl.MECH_TYPE_KRB5)))
        {
          I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[2], new String[] { theMech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });
        }
      }
      catch (GSSException e) {
        throw e;
      }

      return theHeader.getMechToken();
    }
    catch (GSSException e) {
      throw e;
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[3], new String[] { e.toString() });
    }
    return null;
  }

  /**
   * Packs num lowest byte first. A numBytes above 4 or below 0 is treated as 4, and 0 returns null
   * rather than an empty array. Example: num 0x01020304 with numBytes 2 gives {0x04, 0x03}, and
   * the upper two bytes are dropped.
   */
  static byte[] intToBytes(int num, int numBytes)
  {
    if ((numBytes > 4) || (numBytes < 0))
    {
      numBytes = 4;
    }

    if (numBytes == 0)
    {
      return null;
    }
    byte[] bytes = new byte[numBytes];

    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = (byte)(num & 0xFF);
      num >>>= 8;
    }
    return bytes;
  }

  static byte[] intToBytes(int num)
  {
    return intToBytes(num, 4);
  }

  /**
   * Writes all four bytes of num into data[offset..offset+3], low byte first. If the array is too
   * short, the bytes that fit are written before the index exception.
   */
  static void writeIntLittleEndian(int num, byte[] data, int offset)
  {
    for (int i = 0; i < 4; i++) {
      data[(i + offset)] = (byte)(num & 0xFF);
      num >>>= 8;
    }
  }

  /**
   * Reads data[0..3] as little-endian, walking from data[3] down so data[0] ends up as the low
   * byte. Example: {0x04, 0x03, 0x02, 0x01} gives 0x01020304. The & 0xFF stops negative bytes from
   * sign-extending into the upper bits.
   */
  static int readIntLittleEndian(byte[] data)
  {
    int num = 0;
    for (int i = 4; --i >= 0; ) {
      num <<= 8;
      num |= data[i] & 0xFF;
    }
    return num;
  }

  /**
   * Reads only the first count bytes, little-endian. A count above 4 is capped at 4, and zero or
   * negative returns 0. Example: count 2 over {0x34, 0x12, ...} gives 0x1234.
   */
  static int readIntLittleEndianPrefix(byte[] data, int count)
  {
    int num = 0;

    if (count > 4) {
      count = 4;
    }
    else if (count < 0) {
      return 0;
    }

    for (int i = count; --i >= 0; ) {
      num <<= 8;
      num |= data[i] & 0xFF;
    }
    return num;
  }

  /**
   * Builds a JCE DES SecretKey through a SecretKeyFactory whose algorithm name comes from the
   * table. DESKeySpec needs at least 8 bytes, and any failure, including a short key or an unknown
   * algorithm, is reported as GSSException FAILURE.
   */
  static SecretKey makeDesKey(byte[] keyValue) throws GSSException {
    try {
      SecretKeyFactory theFactory = SecretKeyFactory.getInstance(MESSAGES[6]);

      DESKeySpec keySpec = new DESKeySpec(keyValue);

      return theFactory.generateSecret(keySpec);
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[7], new String[] { e.toString() });
    }

    return null;
  }

  /**
   * Same pattern with the provider's AESKeySpec; any exception from the factory or the spec
   * becomes FAILURE.
   */
  static SecretKey makeAesKey(byte[] keyValue)
    throws GSSException
  {
    try
    {
      SecretKeyFactory theFactory = SecretKeyFactory.getInstance(MESSAGES[9]);

      AESKeySpec keySpec = new AESKeySpec(keyValue);

      return theFactory.generateSecret(keySpec);
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[8], new String[] { e.toString() });
    }

    return null;
  }

  /**
   * Stores theInt most significant byte first in storeHere[0..3] and leaves any later bytes
   * untouched. A null array or one shorter than 4 raises IllegalArgumentException before anything
   * is written. Example: 0x0A0B0C0D gives {0x0A, 0x0B, 0x0C, 0x0D}.
   */
  static void writeIntBigEndian(int theInt, byte[] storeHere)
  {
    if (storeHere == null)
    {
      I18NException.throwIllegalArgumentException(MESSAGES[1]);
    }
    if (storeHere.length < 4)
    {
      I18NException.throwIllegalArgumentException(MESSAGES[0], new Integer[] { new Integer(4) });
    }

    storeHere[0] = (byte)(theInt >>> 24 & 0xFF);
    storeHere[1] = (byte)(theInt >>> 16 & 0xFF);
    storeHere[2] = (byte)(theInt >>> 8 & 0xFF);
    storeHere[3] = (byte)(theInt >>> 0 & 0xFF);
  }

  /**
   * Reverse of writeIntBigEndian, with the same null and length checks. Each byte is masked before
   * shifting, so {0xFF, 0, 0, 1} yields 0xFF000001 rather than a sign-extended value.
   */
  static int readIntBigEndian(byte[] readHere)
  {
    if (readHere == null)
    {
      I18NException.throwIllegalArgumentException(MESSAGES[11]);
    }
    if (readHere.length < 4)
    {
      I18NException.throwIllegalArgumentException(MESSAGES[10], new Integer[] { new Integer(4) });
    }

    return (readHere[0] & 0xFF) << 24 | (readHere[1] & 0xFF) << 16 | (readHere[2] & 0xFF) << 8 | (readHere[3] & 0xFF) << 0;
  }

  /**
   * Serialized form of the concrete token.
   */
  abstract byte[] toBytes()
    throws GSSException;

  abstract Krb5Token createChild()
    throws GSSException;

  /**
   * Message texts addressed by the fixed indices used in the methods above.
   */
  private static final String[] MESSAGES;

  // Builds the message table by XOR-decoding each entry in turn.
  static
  {
    String[] strings = new String[12];
    String[] target = strings;
    int index = 0;
    String encoded = "";
    // next starts at -1, so the first pass takes the default case and stores slot 0. Each case k
    // then stores slot k+1 and sets next to k+1, so slots fill from 0 through 11 in order. Only
    // case 10, which stores slot 11, assigns the array to MESSAGES.
    int next = -1;
    decode: while (true)
    {
      int current = next;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int state;
      // A one-character entry goes straight to the mask step; longer entries check for the end
      // first and drop into state 0 once per remaining character.
      if (length == 1)
      {
        state = 0;
      }
      else
      {
        state = 1;
      }
      while (true)
      {
        if (state == 0)
        {
          char[] work = buffer;
          int at = pos;
          while (true)
          {
            char ch = work[at];
            int mask;
            // The mask is chosen by pos modulo 5, so the same five values repeat every five
            // characters.
            switch (pos % 5)
            {
            case 0:
              mask = 53;
              break;
            case 1:
              mask = 97;
              break;
            case 2:
              mask = 4;
              break;
            case 3:
              mask = 37;
              break;
            default:
              mask = 88;
              break;
            }
            work[at] = (char)(ch ^ mask);
            pos++;
            if ((end = end) != 0)
            {
              break;
            }
            work = buffer;
            at = end;
          }
          state = 1;
          continue;
        }
        if ((end = end) <= pos)
        {
          // intern() returns the pooled instance, so equal texts share one String.
          String decoded = new String(buffer).intern();
          int limit = end;
          switch (current)
          {
          case 0:
            target[index] = decoded;
            target = strings;
            index = 2;
            encoded = "";
            next = 1;
            continue decode;
          case 1:
            target[index] = decoded;
            target = strings;
            index = 3;
            encoded = "";
            next = 2;
            continue decode;
          case 2:
            target[index] = decoded;
            target = strings;
            index = 4;
            encoded = "";
            next = 3;
            continue decode;
          case 3:
            target[index] = decoded;
            target = strings;
            index = 5;
            encoded = "";
            next = 4;
            continue decode;
          case 4:
            target[index] = decoded;
            target = strings;
            index = 6;
            encoded = "";
            next = 5;
            continue decode;
          case 5:
            target[index] = decoded;
            target = strings;
            index = 7;
            encoded = "";
            next = 6;
            continue decode;
          case 6:
            target[index] = decoded;
            target = strings;
            index = 8;
            encoded = "";
            next = 7;
            continue decode;
          case 7:
            target[index] = decoded;
            target = strings;
            index = 9;
            encoded = "";
            next = 8;
            continue decode;
          case 8:
            target[index] = decoded;
            target = strings;
            index = 10;
            encoded = "";
            next = 9;
            continue decode;
          case 9:
            target[index] = decoded;
            target = strings;
            index = 11;
            encoded = "";
            next = 10;
            continue decode;
          case 10:
            target[index] = decoded;
            MESSAGES = strings;
            break decode;
          default:
            target[index] = decoded;
            target = strings;
            index = 1;
            encoded = "";
            next = 0;
            continue decode;
          }
        }
        state = 0;
      }
    }
  }
}
