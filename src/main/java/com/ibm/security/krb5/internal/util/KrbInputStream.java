package com.ibm.security.krb5.internal.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A KrbInputStream reads the numbers, strings and byte arrays of a
 * credentials cache file (file format versions 0x0501 to 0x0504): numbers
 * are big-endian, strings and byte arrays are preceded by a 32-bit length.
 */
public class KrbInputStream extends FilterInputStream {

    /** The file format version, set by readVersion (0x0504 is 1284). */
    protected int format_version;

    public KrbInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads the two-byte file format version.
     * @return the version, e.g. 1284 for 0x0504
     */
    public int readVersion() throws IOException {
        format_version = read(2);
        return format_version;
    }

    /**
     * Reads a big-endian number of the given number of bytes.
     */
    public int read(int numBytes) throws IOException {
        int value = 0;
        for (int i = 0; i < numBytes; i++) {
            int b = read();
            if (b < 0)
                throw new EOFException();
            value = (value << 8) | b;
        }
        return value;
    }

    public int readInt() throws IOException {
        return read(4);
    }

    public int readShort() throws IOException {
        return read(2);
    }

    /**
     * Reads a 32-bit length and that many bytes.
     */
    public byte[] readBytes() throws IOException {
        byte[] data = new byte[readInt()];
        new DataInputStream(in).readFully(data);
        return data;
    }

    /**
     * Reads a 32-bit length and that many bytes of UTF-8 text.
     */
    public String readString() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }
}
