package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a token of the WrapToken3 family, as WrapToken3.parseToken
 * reads them.
 */
class TokenData
{
    private int sealAlg;
    private byte[] header;
    private byte[] sequenceNumber;
    private byte[] checksum;
    private byte[] body;

    TokenData(int signAlg, int sealAlg, byte[] header, byte[] sequenceNumber, byte[] checksum, byte[] body)
    {
        this.sealAlg = sealAlg;
        this.header = header;
        this.sequenceNumber = sequenceNumber;
        this.checksum = checksum;
        this.body = body;
    }

    byte[] getChecksum()
    {
        return checksum;
    }

    byte[] getSequenceNumber()
    {
        return sequenceNumber;
    }

    /** The QOP read from the SEAL_ALG bytes (9 when the body is not sealed). */
    int getInfo()
    {
        return sealAlg;
    }

    byte[] getBody()
    {
        return body;
    }

    byte[] getHeader()
    {
        return header;
    }
}
