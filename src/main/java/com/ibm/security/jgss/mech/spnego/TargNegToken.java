/*
 * Holds the four optional fields of a SPNEGO target negotiation token and moves them to and from
 * DER form. A token is built either from caller values, with the byte arrays cloned, or by parse,
 * which reads a SEQUENCE whose elements carry explicit context tags 0 to 3. encode writes each
 * non-null field under its matching tag, in ascending tag order, inside one SEQUENCE. When
 * GSSUtil.useMSInterop() is true, parse ignores tag 3, and encode, when it has no MIC, writes the
 * response token a second time under tag 3. Debug output and toString share one static hex encoder
 * and a strings table built at class load.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class represents the SPNEGO's targ negotiation token.
 *
 */

class TargNegToken {

    /**
     * Kept as an Integer so that null means the field is absent, in which case encode leaves out
     * tag 0; the constants below are the enumerated values it may hold.
     */
    private Integer negResult;
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;

    private Oid mechType;
    private byte[] responseToken;
    private byte[] mechListMIC;

    private static final String[] strings;

    static {
        // Each entry goes through decode once, when the class loads; parse, encode and toString
        // then pick their message texts from the result by index.
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    private static Debug debug = new Debug();
    /**
     * Captured once per instance when it is created, so a token keeps the setting that was in
     * force at that moment.
     */
    private boolean debugOn = debug.on(Debug.OPTS_CAT_CONTEXT);
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

    // Reverses the position-dependent XOR applied to the stored string literals
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // Keys cycle through 73, 109, 77, 5 and 29 by position modulo 5; for example,
            // character index 7 gives 7 % 5 = 2, so key 77. XORing a character with the same key
            // twice returns the original character.
            switch (n % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public TargNegToken(Integer negResult,
                        Oid mech,
                        byte[] responseToken,
                        byte[] listMIC)
    {
        this.negResult = negResult;
        this.mechType = mech;

        // Cloning means that later writes to the caller's arrays do not change this token; a null
        // argument leaves the field null, so encode omits it.
        if (responseToken != null)
            this.responseToken = responseToken.clone();
        if (listMIC != null)
            this.mechListMIC = listMIC.clone();
    }

    public TargNegToken(DerInputStream s) throws IOException, GSSException {
            parse(s);
    }

    private void parse(DerInputStream s) throws IOException, GSSException {
        // Reads the outer SEQUENCE; each element is an explicit context-tagged wrapper around the
        // real value, and any tag that never appears leaves its field null.
        DerValue[] dv = s.getSequence(3);
        if (dv.length > 0) {
            for (int i = 0; i < dv.length; i++) {
                 // The low five bits hold the context tag number; for example, a tag byte of 0xA2
                 // gives 0xA2 & 0x1F = 2, which selects the response token.
                 int dataTag = dv[i].getTag() & 0x1F;
                 try {
                     switch (dataTag) {
                         case 0:
                             // getData() opens the explicit wrapper; the ENUMERATED value arrives
                             // as a BigInteger and is narrowed with intValue.
                             negResult = new Integer(dv[i].getData().getEnumerated().intValue());
                             break;
                         case 1:
                             // The DER OID is converted to the Oid type through its dotted string
                             // form.
                             mechType = new Oid(dv[i].getData().getOID().toString());
                             break;
                         case 2:
                             responseToken = dv[i].getData().getOctetString();
                             break;
                         case 3:
                             // When the interop setting is on, the tag 3 element is consumed but
                             // discarded, so mechListMIC stays null.
                             if (!GSSUtil.useMSInterop()){
                                 try {
                                     mechListMIC = dv[i].getData().getOctetString();
                                     if (debugOn)
                                         debug.out(Debug.OPTS_CAT_CONTEXT, strings[6] +
                                         hexDump(mechListMIC));
                                 } catch (IOException e) {
                                     throw e;
                                 }
                             }
                             break;
                         default:
                             // A tag number above 3 rejects the token, but fields already assigned
                             // from earlier elements keep their values.
                             throw new IOException(strings[7]);
                     }
                 } catch (IOException e) {
                     throw e;
                 }
            }
        }
    }

    /**
     * Fields are appended in tag order 0 to 3, so the resulting SEQUENCE lists them in the same
     * order that parse reads them.
     */
    public byte[] encode() throws IOException {
        byte tag;
        ArrayList fields = new ArrayList();
        DerOutputStream dos;

        if (negResult!=null) {
            dos = new DerOutputStream();
            // putEnumerated takes a BigInteger, so the Integer is converted through its decimal
            // string.
            dos.putEnumerated(new BigInteger(negResult.toString()));
            // Builds a constructed context-specific tag for explicit tagging; for example, number
            // 0 gives 0x80 | 0x20 | 0 = 0xA0.
            tag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0);
            fields.add(new DerValue(tag, dos.toByteArray()));
        }

        if (mechType != null) {
            dos = new DerOutputStream();
            dos.putOID(new ObjectIdentifier(mechType.toString()));
            tag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1);
            fields.add(new DerValue(tag,dos.toByteArray()));
        }

        if (responseToken != null) {
            dos = new DerOutputStream();
            dos.putOctetString(responseToken);
            tag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2);
            fields.add(new DerValue(tag,dos.toByteArray()));
        }

        if (mechListMIC != null) {
            dos = new DerOutputStream();
            dos.putOctetString(mechListMIC);
            tag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3);
            fields.add(new DerValue(tag, dos.toByteArray()));
        } else {
            try {
                // Only when there is no MIC and the interop setting is on: the response token
                // bytes are also written under tag 3, so the output carries them under both tag 2
                // and tag 3. If responseToken is null, no tag 3 is written.
                if (GSSUtil.useMSInterop()){
                    if ((responseToken != null)){
                        try {
                             if (debugOn)
                                 debug.out(Debug.OPTS_CAT_CONTEXT,
                                 strings[8]);
                            dos = new DerOutputStream();
                            dos.putOctetString(responseToken);
                            tag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3);
                            fields.add(new DerValue(tag, dos.toByteArray()));
                        } catch (IOException e) {
                            throw e;
                        }
                    }
                }
            } catch (IOException e) {
                throw e;
            }
        }

        DerValue[] seq = new DerValue[fields.size()];
        fields.toArray(seq);
        dos = new DerOutputStream();
        // Wraps all collected fields in one SEQUENCE; if every field is null, the result is an
        // empty SEQUENCE.
        dos.putSequence(seq);

        return dos.toByteArray();
    }

    public Integer getNegResult() {
        return negResult;
    }

    public Oid getMechType() {
        return mechType;
    }

    public byte[] getResponseToken() {
        return responseToken;
    }

    public byte[] getMechListMIC() {
        return mechListMIC;
    }

    /**
     * Returns a string representation of this token.
     * @returns a <code>String</code> representation of this token.
     */
    @Override
    public String toString() {
        // Output is built as a prefix string, then a labelled entry for each non-null field with
        // byte arrays shown as hex dumps, then a closing string.
        StringBuffer s=new StringBuffer();
        s.append(strings[3]);
        if (negResult != null) s.append(strings[0] + negResult.toString());
        if (mechType != null) s.append(strings[4] + mechType.toString());
        if (responseToken != null) s.append(strings[1] + hexDump(responseToken));
        if (mechListMIC != null) s.append(strings[5] + hexDump(mechListMIC));
        s.append(strings[2]);
        return s.toString();
    }

    /**
     * Returns a formatted string that displays this token as a hex
     * dump.
     * @param data bytes to be included in the hexdump
     * @return a <code>String</code> containing formatted hex dump of data
     */
    private String hexDump(byte[] data) {
        return hexEncoder.encode(data);
    }




}
