/*
 * Holds one DER value as a tag byte plus its content octets and converts it between encoded bytes
 * and Java types. The stream constructor decodes tag, length and content. The typed getters check
 * the tag first and throw IOException on a mismatch. toByteArray re-encodes the value through
 * DerOutputStream. The content array is cloned on the way in and on the way out, so callers cannot
 * change a value after building it. Only single-byte tags and definite lengths of up to four bytes
 * are supported.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DER (X.690) encoded value: a tag and its content octets.
 */
public class DerValue {

    public static final byte tag_Integer = 2;
    public static final byte tag_BitString = 3;
    public static final byte tag_OctetString = 4;
    public static final byte tag_ObjectId = 6;
    public static final byte tag_Enumerated = 10;
    public static final byte tag_UTF8String = 12;
    public static final byte tag_IA5String = 22;
    public static final byte tag_GeneralizedTime = 24;
    public static final byte tag_GeneralString = 27;
    public static final byte tag_Sequence = 0x30;
    public static final byte tag_Set = 0x31;

    public static final byte TAG_UNIVERSAL = 0;
    public static final byte TAG_APPLICATION = 0x40;
    public static final byte TAG_CONTEXT = (byte)0x80;

    public byte tag;
    private final byte[] content;

    /** Creates a value of the given tag holding the given content octets. */
    public DerValue(byte tag, byte[] content) throws IOException {
        this.tag = tag;
        // The content is cloned so that later changes to the caller's array leave this value
        // unchanged.
        this.content = content.clone();
    }

    /** Decodes the first value of a DER encoding. */
    public DerValue(byte[] encoding) throws IOException {
        this(new ByteArrayInputStream(encoding));
    }

    /** Reads one value from a stream. */
    public DerValue(InputStream in) throws IOException {
        int t = in.read();
        if (t < 0)
            throw new EOFException("DER tag");
        tag = (byte)t;
        int len = readLength(in);
        // readNBytes stops at end of stream, so a short array means the encoding was truncated.
        content = in.readNBytes(len);
        if (content.length != len)
            throw new EOFException("DER content");
    }

    /**
     * Short form is one byte below 0x80. Long form is 0x80 | n followed by n big-endian bytes; for
     * example, 0x82 0x01 0x2C gives 300. n = 0 (the indefinite form) and n above 4 are rejected.
     */
    static int readLength(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException("DER length");
        if (b < 0x80)
            return b;
        int n = b & 0x7F;
        if (n == 0 || n > 4)
            throw new IOException("DER length form");
        int len = 0;
        for (int i = 0; i < n; i++) {
            b = in.read();
            if (b < 0)
                throw new EOFException("DER length");
            len = (len << 8) | b;
        }
        // With four length bytes whose top bit is set, the int wraps negative. That is rejected
        // here rather than left for readNBytes to fail on.
        if (len < 0)
            throw new IOException("DER length");
        return len;
    }

    /** Builds a low-number tag byte from its class, form and number. */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        // For example, TAG_CONTEXT, constructed, number 1 gives 0x80 | 0x20 | 1 = 0xA1. The number
        // must fit in the low 5 bits, or it spills into the class and form bits.
        return (byte)(tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /** Whether the tag is the context-specific [number]. */
    public boolean isContextSpecific(byte number) {
        // 0xC0 selects the class bits and 0x1F the tag number. The constructed bit 0x20 is
        // ignored, so both primitive and constructed [number] match.
        return (tag & 0xC0) == 0x80 && (tag & 0x1F) == number;
    }

    /** Whether the tag is the application tag [APPLICATION number]. */
    public boolean isApplication(byte number) {
        return (tag & 0xC0) == 0x40 && (tag & 0x1F) == number;
    }

    /** Returns the content octets. */
    public byte[] getContent() {
        return content.clone();
    }

    /** Returns a stream over the content octets. */
    public DerInputStream getData() throws IOException {
        return new DerInputStream(content);
    }

    private void expect(byte expected) throws IOException {
        if (tag != expected)
            throw new IOException("DER tag " + tag + ", expected " + expected);
    }

    public int getInteger() throws IOException {
        BigInteger i = getBigInteger();
        // bitLength excludes the sign bit, so every value from -2^31 to 2^31 - 1 passes. Anything
        // wider is rejected rather than truncated by intValue.
        if (i.bitLength() > 31)
            throw new IOException("DER integer too large");
        return i.intValue();
    }

    public BigInteger getBigInteger() throws IOException {
        expect(tag_Integer);
        return toBigInteger();
    }

    BigInteger getEnumerated() throws IOException {
        expect(tag_Enumerated);
        return toBigInteger();
    }

    private BigInteger toBigInteger() throws IOException {
        // new BigInteger throws NumberFormatException on a zero-length array, so an empty content
        // is turned into an IOException here instead.
        if (content.length == 0)
            throw new IOException("DER integer empty");
        return new BigInteger(content);
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return content.clone();
    }

    /** Returns a GeneralString (or IA5String, UTF8String) value. */
    public String getGeneralString() throws IOException {
        // IA5String and UTF8String are accepted alongside GeneralString, and all three are decoded
        // as UTF-8.
        if (tag != tag_IA5String && tag != tag_UTF8String)
            expect(tag_GeneralString);
        return new String(content, StandardCharsets.UTF_8);
    }

    public Date getGeneralizedTime() throws IOException {
        expect(tag_GeneralizedTime);
        try {
            return timeFormat().parse(new String(content, StandardCharsets.US_ASCII));
        } catch (ParseException e) {
            throw new IOException("DER time", e);
        }
    }

    /**
     * Each call builds a new formatter, because SimpleDateFormat instances are not thread-safe.
     * Non-lenient parsing rejects out-of-range fields such as month 13, and the pattern allows no
     * fractional seconds and needs the trailing Z.
     */
    static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /** Returns the bits of a BIT STRING, first bit first. */
    public boolean[] getUnalignedBitString() throws IOException {
        expect(tag_BitString);
        // The first octet counts the unused bits at the end, from 0 to 7. For example, {0x00,
        // 0x80, 0, 0, 0} gives 32 bits with only the first set.
        if (content.length == 0 || content[0] < 0 || content[0] > 7)
            throw new IOException("DER bit string");
        boolean[] bits = new boolean[(content.length - 1) * 8 - content[0]];
        for (int i = 0; i < bits.length; i++)
            bits[i] = (content[1 + i / 8] & (0x80 >> (i % 8))) != 0;
        return bits;
    }

    /** Returns the whole encoding: tag, length and content. */
    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, content);
        return out.toByteArray();
    }

    /**
     * Two values are equal when their tag and content octets match, and hashCode uses the same two
     * parts, so the two stay consistent.
     */
    public boolean equals(Object o) {
        return o instanceof DerValue && ((DerValue)o).tag == tag
            && Arrays.equals(((DerValue)o).content, content);
    }

    public int hashCode() {
        return 31 * tag + Arrays.hashCode(content);
    }
}
