package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of an incoming token of the Krb5WrapToken2 family, as
 * Krb5WrapToken2.parseHeader reads them: the 16-byte header, its 8-byte
 * sequence number field, the flags and the checksum that follows the header.
 */
class DecodedToken {

    private byte[] header;
    private byte[] sequence;
    private byte[] checksum;
    private byte[] flags;

    /**
     * @param eType the encryption type of the session key
     * @param header the 16-byte token header
     * @param sequence the 8-byte sequence number field
     * @param checksum the checksum the sender computed
     * @param flags the flags byte
     */
    DecodedToken(int eType, byte[] header, byte[] sequence, byte[] checksum,
                 byte[] flags) {
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
        this.flags = flags;
    }

    byte[] getSequence() {
        return sequence;
    }

    byte[] getFlags() {
        return flags;
    }

    /** Returns the checksum the sender computed. */
    byte[] getMic() {
        return checksum;
    }

    /** Returns the token header, which the checksum covers after the data. */
    byte[] getMicTrailer() {
        return header;
    }
}
