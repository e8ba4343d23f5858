package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * The algorithms of an RFC 1964-style token (RFC 4757 for RC4-HMAC). The
 * Krb5WrapToken family names them by type (2 DES, 4 RC4-HMAC, 5 DES3), the
 * WrapToken3 family by quality of protection (6 DES, 7 RC4-HMAC, 8 DES3,
 * 9 by key type); an instance holds both. Writes and reads the SGN_ALG and
 * SEAL_ALG bytes of the token header.
 */
class ContextInfo
{
    // per algorithm: its type, its QOP, its SGN_ALG and SEAL_ALG bytes
    private static final int[] TYPES = { 2, 4, 5 };
    private static final int[] QOPS = { 6, 7, 8 };
    private static final byte[][] SIGN_ALGS = { { 0x00, 0x00 }, { 0x11, 0x00 }, { 0x04, 0x00 } };
    private static final byte[][] SEAL_ALGS = { { 0x00, 0x00 }, { 0x10, 0x00 }, { 0x02, 0x00 } };
    private static final byte[] NO_SEAL = { (byte) 0xFF, (byte) 0xFF };
    private static final int QOP_BY_KEY = 9;

    private int type;
    private int qop;

    ContextInfo(int type, int qop)
    {
        this.type = type;
        this.qop = qop;
    }

    int getType()
    {
        return type;
    }

    int getQop()
    {
        return qop;
    }

    byte[] getSignBytes()
    {
        return SIGN_ALGS[indexOf(TYPES, type)];
    }

    byte[] getSealBytes()
    {
        return SEAL_ALGS[indexOf(TYPES, type)];
    }

    /** The type (2, 4, 5) of an SGN_ALG, or -1. */
    static int readTokenType(byte[] twoBytes)
    {
        int i = find(SIGN_ALGS, twoBytes);
        return i < 0 ? -1 : TYPES[i];
    }

    /** The QOP (6, 7, 8) of an SGN_ALG, or -1. */
    static int readSignAlg(byte[] twoBytes)
    {
        int i = find(SIGN_ALGS, twoBytes);
        return i < 0 ? -1 : QOPS[i];
    }

    /** The QOP (6, 7, 8) of a SEAL_ALG, 9 when there is no sealing, or -1. */
    static int readSealAlg(byte[] twoBytes)
    {
        if (Arrays.equals(twoBytes, NO_SEAL))
            return QOP_BY_KEY;
        int i = find(SEAL_ALGS, twoBytes);
        return i < 0 ? -1 : QOPS[i];
    }

    private static int indexOf(int[] values, int value)
    {
        for (int i = 0; i < values.length; i++)
            if (values[i] == value)
                return i;
        return -1;
    }

    private static int find(byte[][] algs, byte[] twoBytes)
    {
        for (int i = 0; i < algs.length; i++)
            if (Arrays.equals(algs[i], twoBytes))
                return i;
        return -1;
    }
}
