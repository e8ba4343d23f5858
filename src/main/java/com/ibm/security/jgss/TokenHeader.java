package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial context token, RFC 2743 section 3.1:
 * 0x60, the DER length of what follows, the mechanism OID, the inner token.
 */
public class TokenHeader {

    private static final int TOKEN_ID = 0x60;

    private Oid mechanism;
    private byte[] mechToken;

    public TokenHeader(Oid mech, byte[] mechToken) throws GSSException {
        this.mechanism = mech;
        this.mechToken = mechToken;
    }

    /**
     * Parses a framed token.
     *
     * @param exact if true, bytes after the framed token are a defect
     */
    public TokenHeader(byte[] token, boolean exact) throws GSSException, IOException {
        InputStream in = new ByteArrayInputStream(token);
        parse(in);
        if (exact && in.available() != 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    /**
     * Reads a framed token from the stream, and nothing after it.
     *
     * @param exact as for the byte form; the stream is read up to the token's end only
     */
    public TokenHeader(InputStream in, boolean exact) throws GSSException, IOException {
        parse(in);
    }

    private void parse(InputStream in) throws GSSException, IOException {
        if (in.read() != TOKEN_ID) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        int length = readLength(in);
        mechanism = new Oid(in);
        int innerLength = length - mechanism.getDER().length;
        if (innerLength < 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        mechToken = in.readNBytes(innerLength);
        if (mechToken.length != innerLength) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    private static int readLength(InputStream in) throws GSSException, IOException {
        int first = in.read();
        if (first < 0x80) {
            if (first < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 4) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            int b = in.read();
            if (b < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            length = (length << 8) | b;
        }
        return length;
    }

    public byte[] asn1Encode() throws GSSException {
        byte[] oid = mechanism.getDER();
        int length = oid.length + mechToken.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TOKEN_ID);
        if (length >= 0x80) {
            int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        } else {
            out.write(length);
        }
        out.write(oid, 0, oid.length);
        out.write(mechToken, 0, mechToken.length);
        return out.toByteArray();
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        return mechToken;
    }
}
