/*
 * Builds a token whose bytes come from an input stream instead of an array. The constructor checks
 * and stores the stream after the superclass validates message properties, key and context info.
 * createChild later reads one mechanism token from that stream and hands those bytes to
 * decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class UnwrapStreamToken extends ArrayWrapToken {

   private InputStream input;

   protected UnwrapStreamToken(int tokenType, InputStream input,
	 MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey key,
	 ContextInfo tokenInfo) throws GSSException {
      super(tokenType, msgProp, seqNum, initiator, key, tokenInfo);

      // A null stream is rejected here, so createChild can read from the field without checking it
      // again.
      if (input == null) {
	 I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
      }

      this.input = input;
   }

   @Override
   Krb5Token createChild() throws GSSException {
      // Only token type 2 may be read from a stream; any other type fails with FAILURE before the
      // stream is touched.
      if (tokenType != 2) {
	 I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
	       new Integer[] { new Integer(tokenType) });
      }

      byte[] inToken = readMechToken(input);
      return decodeToken(inToken);
   }

   private static final String[] messages;

   // decodes the message strings with a repeating XOR key
   static {
      String[] encoded = { "", "" };
      int[] xorKey = { 17, 120, 112, 96, 54 };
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
