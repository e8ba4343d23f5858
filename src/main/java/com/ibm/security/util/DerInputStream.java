package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads DER (X.690) values one after another from a byte array.
 */
public class DerInputStream {

    private final ByteArrayInputStream in;

    public DerInputStream(byte[] content) {
        in = new ByteArrayInputStream(content);
    }

    /** Reads the next value. */
    public DerValue getDerValue() throws IOException {
        return new DerValue(in);
    }

    /** Reads a SEQUENCE and returns its elements. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.tag != DerValue.tag_Sequence)
            throw new IOException("DER sequence expected");
        DerInputStream data = seq.getData();
        ArrayList<DerValue> list = new ArrayList<>(startLen);
        while (data.available() > 0)
            list.add(data.getDerValue());
        return list.toArray(new DerValue[0]);
    }

    public int getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public BigInteger getEnumerated() throws IOException {
        return getDerValue().getEnumerated();
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(this);
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public String getGeneralString() throws IOException {
        return getDerValue().getGeneralString();
    }

    public Date getGeneralizedTime() throws IOException {
        return getDerValue().getGeneralizedTime();
    }

    /** Returns the number of bytes left. */
    public int available() {
        return in.available();
    }

    /** Returns the next byte without reading it, or -1 at the end. */
    public int peekByte() {
        in.mark(1);
        int b = in.read();
        in.reset();
        return b;
    }
}
