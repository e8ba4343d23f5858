/*
 * Shared base for wrap tokens. The static factories turn a MessageProp's QOP and the key's
 * encryption type into a ContextInfo, then choose the concrete array or stream token class from
 * it. On output, writeHeader emits the 8-byte header built by buildHeader. On input, parseToken
 * splits a received token into header fields, encrypted sequence number, checksum and trailing
 * data as a TokenData. Both rely on msgProp and encInfo being set by the validating constructor,
 * and subclasses supply encodeBody.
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

abstract class WrapToken3 extends Krb5Token {

   /**
    * First two bytes of every header; parseToken rejects any token whose first two bytes differ.
    */
   protected static final byte[] TOKEN_ID = { 0x02, 0x01 };

   protected static final byte[] FILLER = { (byte) 0xFF, (byte) 0xFF };
   
   /**
    * Written into the seal-algorithm slot of the header when the message is not to be encrypted.
    */
   protected static final byte[] NULL_PAD = { (byte) 0xFF, (byte) 0xFF };

   protected int seqNum = 0;

   protected ContextInfo encInfo = null;

   protected MessageProp msgProp = null;

   protected boolean initiator = true;

   protected byte[] checksum = null;

   protected int tokenType;

   /**
    * Checks run in the order tokenType, msgProp, encInfo, key, so the first bad argument decides
    * the error. Fields are assigned only after all checks pass, and key is the field inherited
    * from Krb5Token.
    */
   protected WrapToken3(int tokenType, MessageProp msgProp, int seqNum, boolean initiator,
	 EncryptionKey key, ContextInfo encInfo) throws GSSException {
      super();

      if (tokenType != 1 && tokenType != 2 && tokenType != 3) {
	 I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11],
	       new Integer[] { new Integer(tokenType) });
      } else {
	 this.tokenType = tokenType;
      }
      if (msgProp == null) {
	 I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[12]);
      }

      if (encInfo == null) {
	 I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[10]);
      }

      if (key == null) {
	 I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9]);
      }

      this.msgProp = msgProp;
      this.encInfo = encInfo;
      this.seqNum = seqNum;
      this.initiator = initiator;
      this.key = key;
   }

   /**
    * Leaves every field at its default, so key, msgProp and encInfo stay unset until assigned;
    * buildHeader and parseToken need them.
    */
   protected WrapToken3() {
      super();
   }

   /**
    * QOP 6, 8 and 9 give an ArrayWrapToken and 7 gives a WrapToken4. QOP 0 is first resolved by
    * encInfoForType to a ContextInfo built with 8, 7 or 6 in its QOP position.
    */
   static WrapToken3 createArrayToken(int tokenType, byte[] input, int offset,
	 int len, MessageProp msgProp, int seqNum, boolean initiator,
	 EncryptionKey key) throws GSSException {
      ContextInfo encInfo = encInfoForProp(msgProp, key);
      switch (encInfo.getQop()) {
      case 6:
      case 8:
      case 9:
	 return new ArrayWrapToken(tokenType, input, offset, len, msgProp,
	       seqNum, initiator, key, encInfo);

      case 7:
	 return new WrapToken4(tokenType, input, offset, len, msgProp, seqNum,
	       initiator, key, encInfo);
      }

      // Any other QOP fails with BAD_QOP; the return after it only satisfies the compiler.
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[8],
	    new Integer[] { new Integer(encInfo.getQop()) });

      return null;
   }

   /**
    * Same QOP dispatch as createArrayToken, but 6, 8 and 9 give an UnwrapStreamToken and 7 gives
    * an Rc4StreamWrapToken over the given stream.
    */
   static WrapToken3 createStreamToken(int tokenType, InputStream input,
	 MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey key)
	       throws GSSException {
      ContextInfo encInfo = encInfoForProp(msgProp, key);
      switch (encInfo.getQop()) {
      case 6:
      case 8:
      case 9:
	 return new UnwrapStreamToken(tokenType, input, msgProp, seqNum,
	       initiator, key, encInfo);

      case 7:
	 return new Rc4StreamWrapToken(tokenType, input, msgProp, seqNum,
	       initiator, key, encInfo);
      }

      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0],
	    new Integer[] { new Integer(encInfo.getQop()) });

      return null;
   }

   static ContextInfo encInfoForType(int qop, EncryptionKey key) throws
          GSSException {
      // QOP 0 chooses both values from the key: encryption type 16 gives ContextInfo(5, 8), an
      // RC4-HMAC type gives (4, 7), and any other type gives (2, 6). A null key is rejected only
      // on this path.
      if (qop == 0) {
	 if (key == null) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7]);
	 }
         int keyType = key.getEType();
         ContextInfo info;
         if (keyType == 16) {
            info = new ContextInfo(5, 8);
         } else if (EncryptedData.isRc4HMacEncType(keyType)) {
            info = new ContextInfo(4, 7);
         } else {
            info = new ContextInfo(2, 6);
         }
	 debug.out(Debug.OPTS_CAT_MARSHAL,messages[6] + info + messages[3] + keyType);
	 return info;
      }

      // Explicit QOPs keep their value and only the type is derived: 8 gives 5, 6 gives 2 and 7
      // gives 4. QOP 9 picks 5, 4 or 2 from the key's encryption type, the same way QOP 0 does;
      // for example, QOP 9 with an RC4-HMAC key yields ContextInfo(4, 9).
      int type = 0;

      if (qop == 8) {
         type = 5;
      }
      else if (qop == 6) {
	 type = 2;
      }
      else if (qop == 7) {
         type = 4;
      }
      else if (qop == 9) {
         int keyType = key.getEType();
         if (keyType == 16) {
            type = 5;
         }
         else {
            if (EncryptedData.isRc4HMacEncType(keyType)) {
               type = 4;
            }
            else {
               type = 2;
            }
         }
      }
      else {
	 // Any other QOP, negative values included, fails with BAD_QOP.
	 I18NException.throwGSSException(GSSException.BAD_QOP, 0, 
	 	messages[4], new Integer[] { new Integer(qop) });
      }

      ContextInfo info = new ContextInfo(type, qop);
      debug.out(Debug.OPTS_CAT_MARSHAL,
	messages[5] + info);
      return info;
   }

   private static ContextInfo encInfoForProp(MessageProp msgProp,
	         EncryptionKey key) throws GSSException {
      // A null MessageProp is rejected before its QOP is read.
      if (msgProp == null) {
	 I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13]);
      }
      return encInfoForType(msgProp.getQOP(), key);
   }

   protected byte[] buildHeader() throws GSSException {
      // Header size is TOKEN_ID plus two 2-byte algorithm slots plus FILLER, 2+2+2+2 = 8; the
      // check catches any change to those constants.
      byte[] header = new byte[TOKEN_ID.length + 2 + 2 + FILLER.length];
      if (header.length != 8) {
	 I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
	       new Integer[] { new Integer(header.length),
	                       new Integer(8) });
      }

      // Layout is token ID at offset 0, signing algorithm at 2, sealing algorithm at 4 and filler
      // at 6, each copied as written from its source array.
      System.arraycopy(TOKEN_ID, 0, header, 0, TOKEN_ID.length);
      int offset = TOKEN_ID.length;

      byte[] signBytes = encInfo.getSignBytes();
      System.arraycopy(signBytes, 0, header, offset, signBytes.length);
      offset += signBytes.length;

      // Without privacy the seal slot holds NULL_PAD instead of the context's seal bytes.
      byte[] sealBytes = NULL_PAD;
      if (msgProp.getPrivacy()) {
	 sealBytes = encInfo.getSealBytes();
      }
      System.arraycopy(sealBytes, 0, header, offset, sealBytes.length);
      offset += sealBytes.length;

      System.arraycopy(FILLER, 0, header, offset, FILLER.length);

      return header;
   }

   protected void writeHeader(ByteArrayOutputStream out) throws GSSException {
      // A null stream fails with IllegalArgumentException rather than a GSSException.
      if (out == null) {
	 I18NException.throwIllegalArgumentException(messages[2]);
      }
      byte[] header = buildHeader();
      out.write(header, 0, header.length);
   }

   /**
    * Fields are read at fixed offsets: token ID at 0-1, signing algorithm at 2-3, sealing
    * algorithm at 4-5, filler at 6-7 (skipped, not checked) and encrypted sequence number at 8-15.
    * The checksum starts at 16, and everything after it is the data. The input must hold at least
    * the fixed part plus the checksum, or the copies or the data allocation throw a runtime
    * exception instead of a GSSException.
    */
   protected TokenData parseToken(byte[] inToken) throws Exception {
      if (inToken == null) {
	 I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[21]);
      }

      // The first 8 bytes are kept whole as the header for the TokenData, apart from the decoded
      // fields.
      byte[] header = new byte[8];
      System.arraycopy(inToken, 0, header, 0, 8);
      int offset = 0;

      byte[] tokenID = new byte[TOKEN_ID.length];

      System.arraycopy(inToken, offset, tokenID, 0, TOKEN_ID.length);
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
	messages[17]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenID);
      // Any token ID other than TOKEN_ID fails as DEFECTIVE_TOKEN, reporting the two bytes as
      // joined signed decimal values.
      if (!Arrays.equals(tokenID, TOKEN_ID)) {
	 I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[15],
		 new String[] {Byte.toString(tokenID[0]) +
		 Byte.toString(tokenID[1])});
      }
      offset += tokenID.length;

      byte[] signAlgBytes = new byte[2];
      System.arraycopy(inToken, offset, signAlgBytes, 0, 2);
      int signAlg = ContextInfo.readSignAlg(signAlgBytes);
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
	messages[18]
	+ signAlg);
      offset += 2;

      byte[] sealAlgBytes = new byte[2];
      System.arraycopy(inToken, offset, sealAlgBytes, 0, 2);
      int sealAlg = ContextInfo.readSealAlg(sealAlgBytes);
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
	messages[14]
	+ sealAlg);
      offset += 2;

      offset += FILLER.length;

      byte[] rc4EncSeqNum = new byte[8];
      System.arraycopy(inToken, offset, rc4EncSeqNum, 0, 8);
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
	messages[20]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, rc4EncSeqNum);
      offset += 8;

      // Checksum length defaults to 8. Sealing algorithm 8 makes it 20, and algorithm 9 makes it
      // 20 only when this token's own context QOP is 8, so the length depends on encInfo as well
      // as on the received bytes.
      int sumLength = 0;
      byte[] checkSum = null;
      sumLength = 8;
      if (sealAlg == 8) {
	 sumLength = 20;
      } else if (sealAlg == 9) {
	 if (encInfo.getQop() == 8) {
	    sumLength = 20;
	 }
      }
      checkSum = new byte[sumLength];
      System.arraycopy(inToken, offset, checkSum, 0, checkSum.length);
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
	messages[19]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, checkSum);
      offset += checkSum.length;

      // Worked case: a 50-byte token with an 8-byte checksum leaves offset at 24, so the data is
      // the last 26 bytes; with a 20-byte checksum it would be the last 14.
      byte[] encData = new byte[inToken.length - offset];
      System.arraycopy(inToken, offset, encData, 0, encData.length);
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
	messages[16]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, encData);

      return new TokenData(signAlg, sealAlg, header, rc4EncSeqNum, checkSum, encData);
   }

   int getSeqNum() {
      return seqNum;
   }

   /**
    * Each concrete token supplies its own body encoding here.
    */
   abstract byte[] encodeBody() throws GSSException;

   private static Debug debug = new Debug();
   private static final String[] messages;

   // decodes the message strings with a repeating XOR key
   static {
      String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", "", "", "" };
      int[] xorKey = { 110, 2, 74, 30, 90 };
      String[] decoded = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++) {
	 char[] chars = encoded[n].toCharArray();
	 for (int j = 0; j < chars.length; j++) {
	    chars[j] = (char) (chars[j] ^ xorKey[j % 5]);
	 }
	 decoded[n] = new String(chars).intern();
      }
      messages = decoded;
   }
}
