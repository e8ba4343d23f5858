package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the parity bit (the low bit) of each byte of a DES key so that every
 * byte has an odd number of set bits.
 */
final class DesKeyParity {

    private DesKeyParity() {
    }

    /** Sets the parity of the 8 key bytes that start at offset. */
    static void set(final byte[] key, final int offset) {
        for (int i = offset; i < offset + 8; i++) {
            final int high = key[i] & 0xfe;
            key[i] = (byte)((Integer.bitCount(high) % 2 == 0) ? high | 1 : high);
        }
    }
}
