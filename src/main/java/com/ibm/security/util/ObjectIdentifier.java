/*
 * Converts OBJECT IDENTIFIERs between dotted text and DER content octets and keeps both forms.
 * Parsing dotted text checks the first two arcs, merges them into one subidentifier (first * 40 +
 * second), and writes each subidentifier in base 128. Decoding reverses this and rebuilds the
 * dotted string from the octets. Equality and hashing use only the octets, so "1.2" and "01.2" are
 * equal even though toString differs.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER, kept as its DER content octets.
 */
public class ObjectIdentifier {

    final byte[] encoding;
    private final String dotted;

    /** Creates an identifier from its dotted form, e.g. "1.2.840.113554.1.2.2". */
    public ObjectIdentifier(String dotted) throws IOException {
        // The -1 limit keeps empty parts, so inputs like "1..2" or "1.2." fail in parseLong
        // instead of being silently trimmed.
        String[] parts = dotted.split("\\.", -1);
        long[] arcs = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                arcs[i] = Long.parseLong(parts[i]);
                if (arcs[i] < 0)
                    throw new NumberFormatException(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("OID " + dotted, e);
        }
        // The first arc must be 0, 1 or 2, and the second must be below 40 unless the first is 2.
        // This keeps first * 40 + second decodable.
        if (arcs.length < 2 || arcs[0] > 2 || (arcs[0] < 2 && arcs[1] >= 40))
            throw new IOException("OID " + dotted);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For example, 1.2 gives 42 (0x2A) and 840 gives 0x86 0x48, so "1.2.840" encodes to 2A 86
        // 48.
        putArc(out, arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++)
            putArc(out, arcs[i]);
        this.encoding = out.toByteArray();
        this.dotted = dotted;
    }

    /** Reads an OBJECT IDENTIFIER value from the stream. */
    public ObjectIdentifier(DerInputStream in) throws IOException {
        DerValue v = in.getDerValue();
        if (v.tag != DerValue.tag_ObjectId)
            throw new IOException("DER OID expected");
        encoding = v.getContent();
        // The last octet must end a subidentifier; a trailing octet with the 0x80 continuation bit
        // set means the value is cut off.
        if (encoding.length == 0 || (encoding[encoding.length - 1] & 0x80) != 0)
            throw new IOException("DER OID");
        StringBuilder sb = new StringBuilder();
        long arc = 0;
        for (byte b : encoding) {
            // The check runs before shifting, so a 7-bit shift can never push bits out of the
            // long.
            if (arc >>> 56 != 0)
                throw new IOException("DER OID arc too large");
            arc = (arc << 7) | (b & 0x7F);
            if ((b & 0x80) != 0)
                continue;
            if (sb.length() == 0)
                sb.append(Math.min(arc / 40, 2)).append('.').append(arc - 40 * Math.min(arc / 40, 2));
            else
                sb.append('.').append(arc);
            arc = 0;
        }
        dotted = sb.toString();
    }

    /**
     * Writes the value in big-endian base 128 with 0x80 set on every byte except the last. For
     * example, 113554 gives 0x86 0xF7 0x12 (6 * 16384 + 119 * 128 + 18).
     */
    private static void putArc(ByteArrayOutputStream out, long arc) {
        int shift = 0;
        while (shift < 63 && arc >>> (shift + 7) != 0)
            shift += 7;
        for (; shift > 0; shift -= 7)
            out.write((int)(0x80 | (arc >>> shift) & 0x7F));
        out.write((int)(arc & 0x7F));
    }

    public String toString() {
        return dotted;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && Arrays.equals(((ObjectIdentifier)o).encoding, encoding);
    }

    public int hashCode() {
        return Arrays.hashCode(encoding);
    }
}
