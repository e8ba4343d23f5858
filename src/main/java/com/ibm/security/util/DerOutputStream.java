/*
 * Encodes DER values into the byte buffer inherited from ByteArrayOutputStream. Each put method
 * picks a universal tag and content octets and passes them to write(tag, content), which adds the
 * definite-length header. putSequence encodes its elements into a separate stream first, so the
 * total length is known before the sequence header is written. Values are appended in call order,
 * so callers must write fields in the order a reader will decode them.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Collects DER (X.690) encoded values.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public void putInteger(int i) throws IOException {
        putInteger(BigInteger.valueOf(i));
    }

    public void putInteger(BigInteger i) throws IOException {
        // BigInteger.toByteArray gives the minimal two's-complement form, which DER requires; for
        // example, 128 becomes 00 80 and -1 becomes FF.
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putEnumerated(BigInteger i) throws IOException {
        write(DerValue.tag_Enumerated, i.toByteArray());
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.encoding);
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    public void putGeneralString(String s) throws IOException {
        write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a GeneralizedTime as YYYYMMDDHHMMSSZ in UTC. */
    public void putGeneralizedTime(Date d) throws IOException {
        write(DerValue.tag_GeneralizedTime,
            DerValue.timeFormat().format(d).getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes a BIT STRING of the bits, padded with zero bits to 32 if shorter. */
    public void putUnalignedBitString(boolean[] bits) throws IOException {
        // The count is raised to at least 32 bits. For 5 bits, n = 32, so b has 1 + 4 bytes and
        // b[0] = 32 - 32 = 0 unused bits. For 33 bits, b has 1 + 5 bytes and b[0] = 40 - 33 = 7.
        int n = Math.max(bits.length, 32);
        byte[] b = new byte[1 + (n + 7) / 8];
        b[0] = (byte)((b.length - 1) * 8 - n);
        for (int i = 0; i < bits.length; i++)
            if (bits[i])
                b[1 + i / 8] |= (byte)(0x80 >> (i % 8));
        write(DerValue.tag_BitString, b);
    }

    public void putSequence(DerValue[] seq) throws IOException {
        DerOutputStream body = new DerOutputStream();
        for (DerValue v : seq)
            body.putDerValue(v);
        // The body stream holds each element's full tag-length-content encoding, and that becomes
        // the sequence's content.
        write(DerValue.tag_Sequence, body);
    }

    public void putDerValue(DerValue v) throws IOException {
        writeBytes(v.toByteArray());
    }

    /** Writes a value of the given tag and content octets. */
    public void write(byte tag, byte[] content) throws IOException {
        write(tag);
        int len = content.length;
        if (len < 0x80) {
            write(len);
        } else {
            // Long form uses the fewest length bytes needed. For example, len 300 gives n = 2, so
            // the header is 0x82 0x01 0x2C. Lengths below 0x80 take a single byte.
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                write(len >>> (8 * i));
        }
        writeBytes(content);
    }

    /** Writes a value of the given tag whose content is what the other stream holds. */
    public void write(byte tag, DerOutputStream content) throws IOException {
        write(tag, content.toByteArray());
    }
}
