package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of an RFC 1964-style token of the Krb5WrapToken family, as
 * Krb5WrapToken.parseHeader reads them: the token type, the 8 header bytes
 * that the checksum covers, the encrypted sequence number and the checksum.
 */
class Krb5TokenParts
{
    private int type;
    private byte[] header;
    private byte[] sequence;
    private byte[] checksum;

    Krb5TokenParts(int type, byte[] header, byte[] sequence, byte[] checksum)
    {
        this.type = type;
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
    }

    int getType()
    {
        return type;
    }

    byte[] getSequence()
    {
        return sequence;
    }

    /** The checksum (SGN_CKSUM). */
    byte[] getChecksum()
    {
        return checksum;
    }

    /** The 8 header bytes. */
    byte[] getHeader()
    {
        return header;
    }
}
