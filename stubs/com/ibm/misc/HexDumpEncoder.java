/*
 * Stand-in for the host JDK's com.ibm.misc.HexDumpEncoder, which no registry serves.
 * Only the members this project calls: a readable hex dump of 16 bytes a line,
 * "offset: hex bytes  printable characters".
 */
package com.ibm.misc;

public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    public HexDumpEncoder() {
    }

    /** Returns the dump of the bytes, every line but the last ended by a line break. */
    public String encode(byte[] bytes) {
        String dump = encodeBuffer(bytes);
        return dump.endsWith("\n") ? dump.substring(0, dump.length() - 1) : dump;
    }

    /** Returns the dump of the bytes, every line ended by a line break. */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < bytes.length; line += BYTES_PER_LINE) {
            int end = Math.min(line + BYTES_PER_LINE, bytes.length);
            sb.append(String.format("%04X:", line));
            for (int i = line; i < line + BYTES_PER_LINE; i++) {
                sb.append(i < end ? String.format(" %02X", bytes[i] & 0xFF) : "   ");
            }
            sb.append("  ");
            for (int i = line; i < end; i++) {
                int c = bytes[i] & 0xFF;
                sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
