/*
 * Holds the stream that an RC4 token is read from and, on child creation, reads the mechanism
 * token from it and decodes it through decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * RC4-HMAC token of the WrapToken3 family read from a stream; WrapToken4
 * decodes it.
 */
class Rc4StreamWrapToken extends WrapToken4 {

   private InputStream input;

   Rc4StreamWrapToken(int tokenType, InputStream input, MessageProp msgProp,
	 int seqNum, boolean initiator, EncryptionKey key, ContextInfo encInfo)
	       throws GSSException {
      super(tokenType, msgProp, seqNum, initiator, key, encInfo);
      this.input = input;
   }

   @Override
   Krb5Token createChild() throws GSSException {
      // Only token type 2 is read; any other type fails with FAILURE before the stream is touched.
      if (tokenType != 2) {
	 throw new GSSException(GSSException.FAILURE, 0, "tokenType " + tokenType);
      }
      return decodeToken(readMechToken(input));
   }
}
