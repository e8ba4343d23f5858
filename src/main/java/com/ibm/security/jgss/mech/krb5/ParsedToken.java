package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of an incoming wrap token of the BaseToken family, as
 * BaseToken.parseToken reads them.
 */
class ParsedToken {

    private byte[] encoded;
    private byte[] header;
    private byte[] sequence;
    private byte[] data;
    private boolean privacy;
    private int length;

    /**
     * @param encoded the header after its token ID, the flags byte first
     * @param header the 16-byte header as the sender's checksum covers it
     * @param sequence the 8-byte sequence number field
     * @param data what follows the header
     * @param privacy whether the data is encrypted
     * @param length the checksum length the header gives
     */
    ParsedToken(byte[] encoded, byte[] header, byte[] sequence, byte[] data,
                boolean privacy, int length) {
        this.encoded = encoded;
        this.header = header;
        this.sequence = sequence;
        this.data = data;
        this.privacy = privacy;
        this.length = length;
    }

    byte[] getEncoded() {
        return encoded;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequence() {
        return sequence;
    }

    byte[] getData() {
        return data;
    }

    boolean isPrivacy() {
        return privacy;
    }

    int getLength() {
        return length;
    }
}
