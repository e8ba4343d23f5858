package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a password typed on a line of an input stream.
 */
public class Password {

    private Password() {
    }

    /**
     * Reads one line, byte by byte so that nothing after it is consumed.
     *
     * @return the characters of the line without its line break, or null at
     *         the end of the stream
     */
    public static char[] readPassword(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString().toCharArray();
    }
}
