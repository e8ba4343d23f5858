/*
 * Adapts a WrapToken to the WrapToken3 type: each constructor hands the same arguments to the
 * superclass and to a new WrapToken twin, and encoding, byte output, child creation and parsing
 * are all forwarded to that twin.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * DES and DES3 token of the WrapToken3 family; its twin of the
 * Krb5WrapToken family, WrapToken, does the work.
 */
class ArrayWrapToken extends WrapToken3 {

   private WrapToken twin;

   ArrayWrapToken(int tokenType, byte[] input, int offset, int len,
	 MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey key,
	 ContextInfo encInfo) throws GSSException {
      super(tokenType, msgProp, seqNum, initiator, key, encInfo);
      twin = new WrapToken(tokenType, input, offset, len, msgProp, seqNum,
	    initiator, key, encInfo);
   }

   /**
    * Takes no data; the twin is built the same way, without an input array.
    */
   protected ArrayWrapToken(int tokenType, MessageProp msgProp, int seqNum,
	 boolean initiator, EncryptionKey key, ContextInfo encInfo)
	       throws GSSException {
      super(tokenType, msgProp, seqNum, initiator, key, encInfo);
      twin = new WrapToken(tokenType, msgProp, seqNum, initiator, key, encInfo);
   }

   @Override
   byte[] encodeBody() throws GSSException {
      return twin.getToken();
   }

   @Override
   byte[] toBytes() throws GSSException {
      return twin.toBytes();
   }

   @Override
   Krb5Token createChild() throws GSSException {
      return twin.createChild();
   }

   /**
    * Parsing is left wholly to the twin's parseToken; this method does not update the superclass
    * fields set at construction.
    */
   protected Krb5Token decodeToken(byte[] token) throws GSSException {
      return twin.parseToken(token);
   }
}
