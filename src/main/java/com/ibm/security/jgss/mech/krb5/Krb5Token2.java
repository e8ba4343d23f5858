/*
 * Builds and parses the Kerberos messages carried in GSS-API context tokens, where each message is
 * a two-byte identifier followed by the ASN.1 encoding of an AP_REQ, AP_REP or KRB_ERROR. The
 * version passed to each constructor sets the object's role. toBytes encodes only version 1
 * objects. createChild splits the raw bytes held by a version 2 object into a version 3 object
 * holding the decoded message. The version 3 accessors return what parseHeader read from an
 * authenticator checksum. The state field records which message is held and gates each accessor.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class Krb5Token2 extends Krb5Token {

    /**
     * Used as the checksum type of the Checksum that toBytes places in the authenticator it
     * builds.
     */
    public final static int GSS_CHECKSUM_TYPE = 0x8003;
    /**
     * The fixed part of a checksum header is 4 + 16 + 4 = 24 bytes: a length field, a 16-byte
     * checksum and a 4-byte flags field, laid out as parseHeader reads them.
     */
    public final static int TOKEN_HEADER_LENGTH = 24;

    /**
     * parseHeader rejects any header whose length field differs from this, and buildChecksumData
     * writes it as that field.
     */
    public final static int CHECKSUM_LENGTH = 16;

    final static byte PAD_BYTE = 0x00;


    /**
     * A KRB_AP_REQ is prefixed with TOK_ID_AP_REQ
     */
    public static final byte[] TOK_ID_AP_REQ = {0x01, 0x00};  // big endian

    /**
     * A KRB_AP_REP is prefixed with TOK_ID_AP_REP
     */
    public static final byte[] TOK_ID_AP_REP = {0x02, 0x00};  // big endian

    /**
     * A KRB_ERROR is prefixed with TOK_ID_KRB_ERROR
     */
    public static final byte[] TOK_ID_KRB_ERROR = {0x03, 0x00};  // big endian

    public static final int TOKEN_ID_LENGTH = 2; // Length of token id

    /**
     * Initial state; no message assigned yet.
     */
    static final int STATE_INITIAL = 0;
    
    /**
     * AP_REQ
     */
    static final int STATE_AP_REQ = 1;
    
    /**
     * AP_REP
     */
    static final int STATE_AP_REP = 2;
    
    /**
     * KRB5ERR
     */
    static final int STATE_KRB_ERROR = 3;
    
    /**
     * Exactly one of apRep, apReq and krbError is meant to be populated, matching the state set by
     * the constructor used.
     */
    private APRep           apRep = null;               // Valid in STATE_AP_REP
    private APReq           apReq = null;               // Valid in STATE_AP_REQ
    private KRBError        krbError = null;            // Valid in STATE_KRB_ERROR
    /**
     * Kept alongside encodedToken, which is a copy of just the slice this token covers.
     */
    private byte[]          input = null;               // Raw token input 
    /**
     * Stays STATE_INITIAL for objects made from raw bytes, so toBytes and the accessors refuse
     * them until a child is created.
     */
    private int             state = STATE_INITIAL;
    private APOptions       apOptions = null;
    private int             seqNumber = 0;
    private ChannelBindingHash channelBindings = null;
    /**
     * Filled only by parseHeader and returned by getChecksum.
     */
    private byte[] checksum = null;
    /**
     * Holds the requested flags for an outgoing AP_REQ, or the flags that parseHeader read from a
     * received header.
     */
    private int contextFlags = 0;
    private KRBCred krbCred = null;
    private Authenticator authenticator = null; // Initialized when encoding an AP_REQ
    private Credentials credentials = null;
    private byte[] encodedToken = null;
    private EncryptionKey subkey = null;
    /**
     * Accepted values are 1, 2 and 3; each operation checks the specific version it needs.
     */
    private int tokenVersion;
    private static final String[] messages;

    static {
        // Each entry passes through decode once, at class load, and the results are later used by
        // index as message arguments to I18NException.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    /**
     * Reverses the XOR encoding applied to the message strings.
     */
    private static String decode(String encoded) {
        // Works on a char array copy, so the argument string itself is left unchanged.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles over five values by position: character 7 uses 7 % 5 = 2, so it is
            // XORed with the third key, and character 10 starts the cycle again with the first.
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * 
     * @param ver
     * @param apOptions
     * @param creds   -  required.
     * @param sequenceNumber
     * @param chbind,  may be null
     * @param reqflags
     * @param krbCred, may be null
     * @param subkey
     * @throws GSSException
     */
    Krb5Token2(int ver, APOptions apOptions, Credentials creds, int sequenceNumber,
            ChannelBindingHash chbind, int reqflags, KRBCred krbCred, EncryptionKey subkey) throws GSSException {
        // The version is only range-checked here; whether it suits toBytes, createChild or the
        // accessors is checked when those are called.
        if (ver!= 1 && ver!= 2 && ver!= 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[3], new Integer[] {new Integer(ver)});
        }
        this.tokenVersion = ver;
        // Leaving apReq null here is what makes toBytes build a fresh AP_REQ from the credentials,
        // rather than encode a prepared one.
        state = Krb5Token2.STATE_AP_REQ;
        this.apOptions = apOptions;
        this.credentials = creds;
        this.seqNumber = sequenceNumber;
        this.channelBindings = chbind;
        this.contextFlags = reqflags;
        this.krbCred = krbCred;
        this.subkey = subkey;
    }
    
    /**
     * Used by createChild for a received AP_REQ; apReq is set, so toBytes would re-encode it
     * rather than build one.
     */
    Krb5Token2(int ver, APReq apReq) throws GSSException {
        if (ver!= 1 && ver!= 2 && ver!= 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[19], new Integer[] {new Integer(ver)});
        }
        this.tokenVersion = ver;
        this.apReq = apReq;
        state = STATE_AP_REQ;
    }
    /**
     * 
     * @param ver
     * @param apRep
     * @throws GSSException
     */
    Krb5Token2(int ver, APRep apRep) throws GSSException {
        if (ver!= 1 && ver!= 2 && ver!= 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[28], new Integer[] {new Integer(ver)});
        }
        this.tokenVersion = ver;
        this.apRep = apRep;
        state = Krb5Token2.STATE_AP_REP;

    }
    
    Krb5Token2(int ver, KRBError err) throws GSSException {
        if (ver!= 1 && ver!= 2 && ver!= 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[8], new Integer[] {new Integer(ver)});
        }
        this.tokenVersion = ver;
        this.krbError = err;        
        this.state = Krb5Token2.STATE_KRB_ERROR;
    }
    /**
     * Used to parse incoming tokens
     * @param ver
     * @param in
     * @param offset
     * @param len
     * @throws GSSException
     */
    Krb5Token2(int ver, byte[] in, int offset, int len) throws GSSException {
        // Any out-of-range offset or len raises the arraycopy exception directly, as nothing here
        // converts it to a GSSException. The state stays STATE_INITIAL.
        if (ver!= 1 && ver!= 2 && ver!= 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[5], new Integer[] {new Integer(ver)});
        }
        this.tokenVersion = ver;
        this.input = in;    
        encodedToken = new byte[len];
        System.arraycopy(this.input, offset, this.encodedToken, 0, len);
    } 
    
    @Override
    byte[] toBytes() throws GSSException {
        // Only version 1 objects can be encoded; objects from the raw-byte or child paths are
        // rejected even if their state would allow it.
        if (tokenVersion != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[15], new Integer[] {new Integer(tokenVersion)});
        }
        try {
            byte[] message = null;  // Kerberos-encoded message, without the Token ID
            byte[] tokenId = null;  // assigned below ...

            if (state == STATE_AP_REQ) {
                tokenId = TOK_ID_AP_REQ;
                
                // After the first successful build, apReq is assigned below, so a repeated call
                // takes this branch and re-encodes the same request, with the same authenticator
                // and timestamp.
                if (apReq != null)  // If we've been passed in a pre-encoded AP_REQ, use it
                    message = apReq.asn1Encode();
                else {
                    byte[] cData;
                    
                    // The checksum data binds channel bindings, flags and any delegated credential
                    // into the authenticator.
                    cData = buildChecksumData();
                    
                    KerberosTime kerbNow = KerberosTime.now();
                    
                    // If the client principal has no realm, the configured default realm is tried.
                    // If that also fails, the server's realm is used instead.
                    Realm realm = credentials.getClient().getRealm();
                    if (realm == null) {
                        try {
                            String defRealm = Config.getInstance().getDefaultRealm();
                            realm = new Realm(defRealm);
                        }
                        catch (RealmException ignore) {} 
                        catch (KrbException ignore) {}
                        if (realm == null) {
                            realm = credentials.getServer().getRealm();
                        }
                    }
                    Checksum cksum = new Checksum(cData, GSS_CHECKSUM_TYPE);
                    // The authenticator carries the client, the checksum, the current time with
                    // its microseconds, the optional subkey and the sequence number. It is kept so
                    // that getAuthenticator can return it.
                    authenticator = new Authenticator(credentials.getClient(),
                            cksum, kerbNow.getMicroSeconds(),
                            kerbNow, subkey, new Integer(seqNumber), null);
                            

                    EncryptedData encData = null;
                    // The authenticator is encrypted with the ticket's session key under the
                    // AP_REQ authenticator key usage, and then sent alongside the ticket.
                    EncryptionKey encKey = credentials.getSessionKey();

                    if (EncryptedData.isDesEncType(encKey.getEType()))
                        encData = new EncryptedData(encKey, authenticator.asn1Encode(), Des3EType.KD_AP_REQ_AUTH);
                    else
                        encData = new EncryptedData(encKey, authenticator.asn1Encode(), Des3EType.KD_AP_REQ_AUTH);

                    apReq = new APReq(apOptions, credentials.getTicket(), encData);
                    message = apReq.asn1Encode();
                }
            } else if (state == STATE_AP_REP && apRep != null) {
                tokenId = TOK_ID_AP_REP;
                message = apRep.asn1Encode();
            }
            else if (state == STATE_KRB_ERROR && krbError != null) {
                tokenId = TOK_ID_KRB_ERROR;
                message = krbError.asn1Encode();
            }
            else 
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    Krb5Token2.messages[16], new Integer[] {new Integer(state)});

            ByteArrayOutputStream retval = new ByteArrayOutputStream();

            // The output layout is identifier then message; for example, an AP_REP becomes 0x02
            // 0x00 followed by its ASN.1 bytes, the layout that createChild splits.
            retval.write(tokenId, 0, tokenId.length);

            retval.write(message, 0, message.length);

            return retval.toByteArray();
        }
        catch (GSSException gssErr) {
            throw gssErr;
        }
        catch (KrbException kbErr) {
            // The Kerberos return code becomes the GSSException minor code.
            I18NException.throwGSSException(GSSException.FAILURE, kbErr.returnCode(),
                Krb5Token2.messages[14], new String[] {kbErr.toString()});
        } 
        catch (Exception err) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[13], new String[] {err.toString()});
        }
        return null;
    }
    /**
     * Only valid when the token version is 2.
     * Creates a child AP_REQ, AP_REP, or KRB_ERROR
     * @return a child token
     */
    @Override
    Krb5Token createChild() throws GSSException {
        // Only the raw-byte wrapper (version 2) can be split; the child is always created as
        // version 3.
        if (tokenVersion != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[9], new Integer[] {new Integer(tokenVersion)});
        }
        try {
            // The first two bytes select the message type, and the remainder is handed to that
            // message's ASN.1 decoder. For example, 0x03 0x00 followed by n bytes yields a
            // KRB_ERROR decoded from those n bytes.
            byte[] tokenId = new byte[Krb5Token2.TOKEN_ID_LENGTH];  
            System.arraycopy(encodedToken, 0, tokenId, 0, Krb5Token2.TOKEN_ID_LENGTH);
            // A token shorter than two bytes, or an object without encodedToken, fails in the
            // copies above and is reported through the generic Exception handler as FAILURE.
            byte[] encoding = new byte[encodedToken.length-Krb5Token2.TOKEN_ID_LENGTH];
            System.arraycopy(encodedToken, Krb5Token2.TOKEN_ID_LENGTH, encoding, 0, encoding.length);
            
            if (Arrays.equals(tokenId,Krb5Token2.TOK_ID_AP_REQ))  
                return new Krb5Token2(3, new APReq(encoding));
            else if (Arrays.equals(tokenId,Krb5Token2.TOK_ID_AP_REP)) 
                return new Krb5Token2(3, new APRep(encoding));
            else if (Arrays.equals(tokenId,Krb5Token2.TOK_ID_KRB_ERROR)) 
                return new Krb5Token2(3, new KRBError(encoding));
            else 
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    Krb5Token2.messages[12], new String[] {Byte.toString(tokenId[0])+Byte.toString(tokenId[1])});
        }
        catch (GSSException gssErr) {
            throw gssErr;
        }
        catch (KrbException kbErr) {
            I18NException.throwGSSException(GSSException.FAILURE, kbErr.returnCode(),
                Krb5Token2.messages[10], new String[] {kbErr.toString()});
        } 
        catch (Exception err) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[11], new String[] {err.toString()});
        }
        return null;        
    }

    int getState() {
        return state;
    }
    
    /**
     * Each getter returns its message only in the matching state, and otherwise throws UNAVAILABLE
     * with the current state as the parameter.
     */
    APRep getApRep() throws GSSException {
        if (state == STATE_AP_REP)            
            return apRep;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            Krb5Token2.messages[29], new Integer[] {new Integer(state)} );
        return null;  // not reachable
    }
    
    APReq getApReq() throws GSSException {
        if (state == STATE_AP_REQ)  
            return apReq;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            Krb5Token2.messages[4], new Integer[] {new Integer(state)} );
        return null;  // not reachable
    }

    KRBError getKrbError() throws GSSException {
        if (state == STATE_KRB_ERROR)           
            return krbError;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            Krb5Token2.messages[30], new Integer[] {new Integer(state)} );
        return null;  // not reachable
    }

    byte[] unsupportedOperation() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            Krb5Token2.messages[17], new String[] {Krb5Token2.messages[18]} );
        return null;  // not reachable
    }
    
    /**
     * Lays out the checksum data as a length field for 16, the channel-binding digest and the
     * flags. When a credential is delegated, two 2-byte fields and the encoded KRBCred follow.
     * parseHeader reads the same layout.
     */
    private byte[] buildChecksumData() throws GSSException {
        try {
         
            ByteArrayOutputStream chkData = new ByteArrayOutputStream();
            
            byte[] bindingBytes = null;
            byte[] tmpBytes;
            
            tmpBytes = intToBytes(CHECKSUM_LENGTH);
            chkData.write(tmpBytes, 0, tmpBytes.length);

            // Without channel bindings, the zero digest is used so that the field keeps its place
            // in the layout.
            if (channelBindings == null) // nullChannelBindings 
            {
                bindingBytes = ChannelBindingHash.zeroDigest();
            }
            else {
                // serialize is called before computeDigest here, so the digest is computed after
                // serialization.
                channelBindings.serialize();
                bindingBytes = channelBindings.computeDigest();
            }
            chkData.write(bindingBytes, 0, bindingBytes.length);     

            tmpBytes = intToBytes(contextFlags);
            chkData.write(tmpBytes, 0, tmpBytes.length);
            
            if (krbCred != null) {
                // This 2-byte field precedes the credential length; parseHeader skips these two
                // bytes when reading.
                tmpBytes = intToBytes(1, 2);
                chkData.write(tmpBytes, 0, tmpBytes.length);      
                byte[] krbCredBytes = krbCred.asn1Encode();
                // The length is written in two bytes, so it must fit that field for parseHeader's
                // length check to succeed.
                tmpBytes = intToBytes(krbCredBytes.length, 2);
                chkData.write(tmpBytes, 0,  tmpBytes.length);
                chkData.write(krbCredBytes, 0, krbCredBytes.length);                   
            }            
            return chkData.toByteArray();
        }
        catch (GSSException gssErr) {
            throw gssErr;
        }
        catch (KrbException kbErr) {
            I18NException.throwGSSException(GSSException.FAILURE, kbErr.returnCode(),
                Krb5Token2.messages[1], new String[] {kbErr.toString()});
        } 
        catch (Exception err) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[0], new String[] {err.toString()});
        }
        return null;        
    }

    /**
     * Fills checksum and contextFlags, and krbCred if present, from a received checksum header; it
     * does not look at state or version. A header of exactly 24 bytes carries no delegated
     * credential.
     */
    void parseHeader(byte[] header) throws GSSException {
        
        if (header.length < Krb5Token2.TOKEN_HEADER_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    Krb5Token2.messages[20], new Integer[] {new Integer(header.length), new Integer(Krb5Token2.TOKEN_HEADER_LENGTH)});
        }
        
        try {
            int pos = 0;

            // First 4 bytes of header == checksum length
            int chkSumLen = readIntLittleEndian(header);

            // Any header whose length field is not 16 is rejected before the checksum is copied,
            // so the copy below cannot overrun the 24 bytes checked above.
            if (chkSumLen != Krb5Token2.CHECKSUM_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[25] + chkSumLen+  Krb5Token2.messages[23] + Krb5Token2.CHECKSUM_LENGTH);
            }

            pos+=4;
            
            checksum = new byte[chkSumLen];
            System.arraycopy(header, pos, checksum, 0, checksum.length);
            pos += chkSumLen;
            
            // Next 4 bytes = contextFlags
            byte[] flags = new byte[4];
            System.arraycopy(header, pos, flags, 0, flags.length);
            contextFlags = readIntLittleEndian(flags);
            pos+=4;

            if (header.length == Krb5Token2.TOKEN_HEADER_LENGTH) {
                // No additional information - normal exit
                return;
            }

            // If we're here, we've received a KrbCred
            // Next 16 bits = filler
            // Next 16 bits = how long the KrbCred is
            if (header.length < (Krb5Token2.TOKEN_HEADER_LENGTH + 4)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        Krb5Token2.messages[24], new Integer[] {new Integer(header.length), new Integer(Krb5Token2.TOKEN_HEADER_LENGTH + 4)});
            }
            
            // Skip the filler
            
            pos += 2;
            byte[] krb5credLenBytes = new byte[2];
            System.arraycopy(header, pos, krb5credLenBytes, 0, krb5credLenBytes.length);
            int krb5CredLen = readIntLittleEndianPrefix(krb5credLenBytes, 2);
            pos += 2;
            
            // The declared credential length must account for every remaining byte. For a 128-byte
            // header it must be 128 - 24 - 4 = 100, and any other value is DEFECTIVE_TOKEN.
            if (krb5CredLen != header.length-Krb5Token2.TOKEN_HEADER_LENGTH-4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        Krb5Token2.messages[21], 
                        new Integer[] {new Integer(krb5CredLen), new Integer(header.length-Krb5Token2.TOKEN_HEADER_LENGTH-4)});               
            }            
            byte[] krbCredBytes = new byte[krb5CredLen];
            System.arraycopy(header, pos, krbCredBytes, 0, krbCredBytes.length);
            // Decoding failures of the credential surface as KrbException and become FAILURE with
            // the Kerberos return code.
            krbCred = new KRBCred(krbCredBytes);
        }
        catch (GSSException gssErr) {
            throw gssErr;
        }
        catch (KrbException kbErr) {
            I18NException.throwGSSException(GSSException.FAILURE, kbErr.returnCode(),
                Krb5Token2.messages[22], new String[] {kbErr.toString()});
        } 
        catch (Exception err) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                Krb5Token2.messages[26], new String[] {err.toString()});
        }
    }
    
    /**
     * Returns the authenticator only when toBytes built one; for an AP_REQ passed in already
     * encoded, this is null.
     */
    Authenticator getAuthenticator() throws GSSException {
        if (state != STATE_AP_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            Krb5Token2.messages[6], new Integer[] {new Integer(state)} );
        }
        return authenticator;
    }
    /**
     * These three accessors require a version 3 AP_REQ child, and they return values that
     * parseHeader sets, so they are null or zero until it has run.
     */
    int getContextFlags() throws GSSException {
        if (state != STATE_AP_REQ || tokenVersion != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            Krb5Token2.messages[2], new Integer[] {new Integer(state), new Integer(tokenVersion)} );
        
        return contextFlags;
    }

    KRBCred getKrbCred() throws GSSException {
        if (state != STATE_AP_REQ || tokenVersion != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            Krb5Token2.messages[27], new Integer[] {new Integer(state), new Integer(tokenVersion)} );
        return krbCred;
    }
    byte[] getChecksum() throws GSSException {
        if (state != STATE_AP_REQ || tokenVersion != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            Krb5Token2.messages[7], new Integer[] {new Integer(state), new Integer(tokenVersion)} );
        return checksum;
    }
    
}
