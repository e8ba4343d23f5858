/*
 * Base for Kerberos wrap tokens. The static factories derive a ContextInfo from the MessageProp's
 * QOP and the session key, then pick the concrete class. Types 2 and 5 get the plain classes and
 * type 4 the RC4 classes, with a stream or a byte range as the input source. The constructor
 * validates mode, key, MessageProp and ContextInfo before storing them. Subclasses emit headers
 * with buildHeader or writeHeader and split incoming tokens with parseHeader. The checksum and
 * header accessors answer only in mode 3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5WrapToken extends Krb5Token
{
  /**
   * Every header built here starts with these two bytes, and parseHeader rejects data that does
   * not.
   */
  protected static final byte[] WRAP_HEADER_ID = { 1, 1 };
  /**
   * Written after the sign bytes; parseHeader skips the same number of bytes.
   */
  protected static final byte[] FILLER_FOUR = { -1, -1, -1, -1 };

  protected int seqNumber = 0;
  /**
   * Chosen token type and size value; its sign bytes form the middle of the header.
   */
  protected ContextInfo type = null;

  protected MessageProp msgProp = null;
  protected EncryptionKey encKey = null;

  protected boolean initiator = true;
  protected byte[] checksum = null;
  protected byte[] header = null;

  /**
   * Must be 1, 2 or 3. Only mode 3 lets getChecksum, getHeader and getChecksumLength return a
   * value.
   */
  protected int mode = 0;

  private static Debug log = new Debug();

  /**
   * Stream-input factory. Type 2 or 5 builds a StreamWrapToken and type 4 a StreamRC4WrapToken.
   * Any other type value falls through the switch to BAD_QOP, which reports that type.
   */
  static Krb5WrapToken parseWrapToken(int mode, InputStream in, MessageProp propIn, int sequence, boolean initiator, EncryptionKey key)
    throws GSSException
  {
    ContextInfo info = selectWrapTypeFor(propIn, key);

    try
    {
      switch (info.getType()) {
      case 2:
      case 5:
        return new StreamWrapToken(mode, in, propIn, sequence, initiator, key, info);
      case 4:
        return new StreamRC4WrapToken(mode, in, propIn, sequence, initiator, key, info);
      }
    } catch (GSSException e) {
      throw e;
    }

    I18NException.throwGSSException(GSSException.BAD_QOP, 0, MESSAGES2[16], new Integer[] { new Integer(info.getType()) });
    return null;
  }

  /**
   * Byte-range factory with the same dispatch. Type 2 or 5 gets a WrapToken and type 4 an
   * RC4WrapToken, each receiving buf, offset and len; other types give BAD_QOP.
   */
  static Krb5WrapToken newWrapToken(int mode, byte[] buf, int offset, int len, MessageProp propIn, int sequence, boolean initiator, EncryptionKey key)
    throws GSSException
  {
    ContextInfo info = selectWrapTypeFor(propIn, key);

    try
    {
      switch (info.getType()) {
      case 2:
      case 5:
        return new WrapToken(mode, buf, offset, len, propIn, sequence, initiator, key, info);
      case 4:
        return new RC4WrapToken(mode, buf, offset, len, propIn, sequence, initiator, key, info);
      }
    } catch (GSSException e) {
      throw e;
    }

    I18NException.throwGSSException(GSSException.BAD_QOP, 0, MESSAGES2[13], new Integer[] { new Integer(info.getType()) });
    return null;
  }

  /**
   * A qop of 0 means the choice comes from the key. Etype 16 gives ContextInfo(5, 8), an etype
   * accepted by EncryptedData.isRc4HMacEncType gives (4, 7), and every other etype gives (2, 6); a
   * null key is rejected as FAILURE. A nonzero qop must be 5, 2 or 4 and is used as the type
   * directly.
   */
  static ContextInfo selectWrapType(int qop, EncryptionKey key) throws GSSException
  {
    int sizeFlags = 0;

    ContextInfo info = null;
    if (qop == 0)
    {
      try {
        if (key == null)
        {
          I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES2[8]);
        }
      } catch (GSSException e) {
        throw e;
      }

      int keyType = key.getEType();

      if (keyType == 16) info = new ContextInfo(5, 8);
      else if (EncryptedData.isRc4HMacEncType(keyType)) info = new ContextInfo(4, 7); else
        info = new ContextInfo(2, 6);
      log.out(Debug.OPTS_CAT_MARSHAL, MESSAGES2[4] + info + MESSAGES2[6] + keyType);
    }
    else
    {
      // These size values match the key-derived branch; for example, an explicit qop of 4 yields
      // (4, 7), the same as an RC4-HMAC key.
      if (qop == 5) { sizeFlags = 8;
      } else if (qop == 2) { sizeFlags = 6;
      } else if (qop == 4) { sizeFlags = 7;
      } else
      {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, MESSAGES2[7], new Integer[] { new Integer(qop) });
      }

      info = new ContextInfo(qop, sizeFlags);
      log.out(Debug.OPTS_CAT_MARSHAL, MESSAGES2[5] + info);
    }
    return info;
  }

  /**
   * Rejects a null MessageProp with BAD_QOP, then delegates using its QOP.
   */
  private static ContextInfo selectWrapTypeFor(MessageProp prop, EncryptionKey key)
    throws GSSException
  {
    try
    {
      if (prop == null)
      {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, MESSAGES2[11]);
      }

    }
    catch (GSSException e)
    {
      throw e;
    }

    return selectWrapType(prop.getQOP(), key);
  }

  /**
   * Checks run in this order: mode, key, msgProp, type, and each failure raises its own
   * GSSException. mode is stored as soon as it passes; the other fields are stored only after
   * every check passes.
   */
  protected Krb5WrapToken(int mode, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, ContextInfo type)
    throws GSSException
  {
    if (mode != 1 && mode != 2 && mode != 3)
    {
      I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES2[1], new Integer[] { new Integer(mode) });
    }
    else
    {
      this.mode = mode;
    }
    try
    {
      if (key == null)
      {
        I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES2[2]);
      }

    }
    catch (GSSException e)
    {
      throw e;
    }

    try
    {
      if (msgProp == null)
      {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, MESSAGES2[0]);
      }

    }
    catch (GSSException e)
    {
      throw e;
    }

    try
    {
      if (type == null)
      {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, MESSAGES2[3]);
      }

    }
    catch (GSSException e)
    {
      throw e;
    }

    this.msgProp = msgProp;
    this.type = type;
    this.seqNumber = seqNumber;
    this.initiator = initiator;
    this.encKey = key;
  }

  /**
   * After the same checks, keeps references to the given checksum and header arrays; these are
   * what the mode-3 accessors return.
   */
  protected Krb5WrapToken(int mode, MessageProp msgProp, int seq, boolean initiator, EncryptionKey key, byte[] chksum, byte[] header, ContextInfo type)
    throws GSSException
  {
    this(mode, msgProp, seq, initiator, key, type);
    checksum = chksum;
    this.header = header;
  }

  /**
   * Layout is WRAP_HEADER_ID, then type.getSignBytes(), then four 0xFF bytes, so the length is 2 +
   * sign-byte count + 4. For example, two sign bytes give an 8-byte header.
   */
  protected byte[] buildHeader()
    throws GSSException
  {
    byte[] seqBytes = type.getSignBytes();

    byte[] header = new byte[WRAP_HEADER_ID.length + seqBytes.length + FILLER_FOUR.length];

    System.arraycopy(WRAP_HEADER_ID, 0, header, 0, WRAP_HEADER_ID.length);

    System.arraycopy(seqBytes, 0, header, WRAP_HEADER_ID.length, seqBytes.length);

    System.arraycopy(FILLER_FOUR, 0, header, WRAP_HEADER_ID.length + seqBytes.length, FILLER_FOUR.length);

    return header;
  }

  /**
   * A null stream raises IllegalArgumentException; otherwise a freshly built header is appended.
   */
  protected void writeHeader(ByteArrayOutputStream buf)
    throws GSSException
  {
    if (buf == null)
    {
      I18NException.throwIllegalArgumentException(MESSAGES2[14]);
    }

    byte[] header = buildHeader();

    buf.write(header, 0, header.length);
  }

  /**
   * Reads a fixed layout: a 2-byte id that must equal WRAP_HEADER_ID (otherwise DEFECTIVE_TOKEN),
   * then 2 sign-algorithm bytes that ContextInfo.readTokenType maps to a type. Next come 4 filler
   * bytes that are skipped without comparison, then 8 sequence bytes, then a checksum. The
   * checksum is 20 bytes for type 5 and 8 otherwise. The first 8 bytes are also returned whole as
   * the header.
   */
  protected Krb5TokenParts parseHeader(byte[] data)
    throws Exception
  {
    byte[] headerBytes = new byte[8];

    System.arraycopy(data, 0, headerBytes, 0, headerBytes.length);

    int offset = 0;

    byte[] tokenId = new byte[WRAP_HEADER_ID.length];
    try
    {
      System.arraycopy(data, offset, tokenId, 0, WRAP_HEADER_ID.length);

      if (!Arrays.equals(tokenId, WRAP_HEADER_ID))
      {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES2[10]);
      }

    }
    catch (Exception e)
    {
      throw e;
    }

    offset += WRAP_HEADER_ID.length;

    byte[] signAlg = new byte[2];
    System.arraycopy(data, offset, signAlg, 0, 2);

    offset += 2;

    int kerbType = ContextInfo.readTokenType(signAlg);

    offset += FILLER_FOUR.length;

    byte[] seqNumber = new byte[8];
    System.arraycopy(data, offset, seqNumber, 0, 8);

    offset += 8;

    int chksumLen = 0;

    if (kerbType == 5)
      chksumLen = 20;
    else {
      chksumLen = 8;
    }
    // Checksum ends at offset 16 + chksumLen, so type 5 needs at least 36 bytes of data and other
    // types 24; shorter data gives FAILURE before the copy.
    try
    {
      if (offset + chksumLen > data.length)
      {
        I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES2[9]);
      }

    }
    catch (Exception e)
    {
      throw e;
    }

    byte[] chksum = new byte[chksumLen];
    System.arraycopy(data, offset, chksum, 0, chksumLen);
    offset += chksum.length;

    return new Krb5TokenParts(kerbType, headerBytes, seqNumber, chksum);
  }

  /**
   * In mode 3 returns the stored checksum, which stays null if the six-argument constructor was
   * used; other modes raise UNAVAILABLE with the mode.
   */
  byte[] getChecksum()
    throws GSSException
  {
    try
    {
      if (mode == 3)
      {
        return checksum;
      }
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES2[15], new Integer[] { new Integer(mode) });
    }
    catch (GSSException e)
    {
      throw e;
    }
    return null;
  }

  int getSeqNum()
  {
    return seqNumber;
  }

  MessageProp getMsgProp()
  {
    return msgProp;
  }

  /**
   * In mode 3 returns the header array passed to the eight-argument constructor; other modes raise
   * UNAVAILABLE.
   */
  byte[] getHeader()
    throws GSSException
  {
    try
    {
      if (mode == 3)
      {
        return header;
      }
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES2[12], new Integer[] { new Integer(mode) });
    }
    catch (GSSException e)
    {
      throw e;
    }
    return null;
  }

  /**
   * In mode 3 returns the stored checksum's length; other modes raise UNAVAILABLE, and -1 is
   * returned only if the throw helper returns without throwing.
   */
  int getChecksumLength()
    throws GSSException
  {
    try
    {
      if (mode == 3)
      {
        return checksum.length;
      }
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES2[17], new Integer[] { new Integer(mode) });
    }
    catch (GSSException e)
    {
      throw e;
    }
    return -1;
  }

  /**
   * Implemented by subclasses to take token input from a byte range.
   */
  abstract void processInput(byte[] buf, int offset, int len)
    throws GSSException;

  abstract byte[] getToken()
    throws GSSException;

  /**
   * Messages for this class, addressed by the fixed indices used in the methods above.
   */
  private static final String[] MESSAGES2;

  // Builds the message table by XOR-decoding each entry in turn.
  static
  {
    String[] strings = new String[18];
    String[] target = strings;
    int index = 0;
    String encoded = "";
    // The default case stores slot 0, and each case k stores slot k+1, so slots fill from 0
    // through 17 in order. Only case 16, which stores slot 17, assigns the array to MESSAGES2.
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
      // A one-character entry is masked at once; longer entries pass through the end check, and
      // each remaining character is masked in turn until pos reaches end.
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
            // The mask is chosen by pos modulo 5 from five values that differ from those in
            // Krb5Token, repeating every five characters.
            switch (pos % 5)
            {
            case 0:
              mask = 14;
              break;
            case 1:
              mask = 79;
              break;
            case 2:
              mask = 10;
              break;
            case 3:
              mask = 92;
              break;
            default:
              mask = 55;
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
            target = strings;
            index = 12;
            encoded = "";
            next = 11;
            continue decode;
          case 11:
            target[index] = decoded;
            target = strings;
            index = 13;
            encoded = "";
            next = 12;
            continue decode;
          case 12:
            target[index] = decoded;
            target = strings;
            index = 14;
            encoded = "";
            next = 13;
            continue decode;
          case 13:
            target[index] = decoded;
            target = strings;
            index = 15;
            encoded = "";
            next = 14;
            continue decode;
          case 14:
            target[index] = decoded;
            target = strings;
            index = 16;
            encoded = "";
            next = 15;
            continue decode;
          case 15:
            target[index] = decoded;
            target = strings;
            index = 17;
            encoded = "";
            next = 16;
            continue decode;
          case 16:
            target[index] = decoded;
            MESSAGES2 = strings;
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
