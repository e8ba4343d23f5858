package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961: the input, repeated with each copy rotated
 * 13 bits further right up to the least common multiple of the input and output
 * lengths, added up in output-sized pieces with one's-complement addition.
 */
public final class NFold {
    private final byte[] input;

    public NFold(final String s) {
        this(s.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(final byte[] input) {
        this.input = input;
    }

    public byte[] fold(final int outputBytes) {
        final int inBytes = this.input.length;
        final int lcm = (inBytes == 0) ? 0 : inBytes * outputBytes / gcd(inBytes, outputBytes);
        final byte[] sum = new byte[outputBytes];
        for (int start = 0; start < lcm; start += outputBytes) {
            final byte[] piece = new byte[outputBytes];
            for (int i = 0; i < outputBytes; i++) {
                piece[i] = this.rotatedByte(start + i);
            }
            add(sum, piece);
        }
        return sum;
    }

    /** Byte n of the repeated input, copy k = n / inBytes rotated right by 13 * k bits. */
    private byte rotatedByte(final int n) {
        final int bits = this.input.length * 8;
        final int shift = 13 * (n / this.input.length);
        int value = 0;
        for (int i = 0; i < 8; i++) {
            final int bit = Math.floorMod((n % this.input.length) * 8 + i - shift, bits);
            value = value << 1 | (this.input[bit >> 3] >> (7 - (bit & 7)) & 1);
        }
        return (byte)value;
    }

    /** sum += piece, one's-complement (the carry out of the top goes back in at the bottom). */
    private static void add(final byte[] sum, final byte[] piece) {
        int carry = 0;
        for (int i = sum.length - 1; i >= 0; i--) {
            carry += (sum[i] & 0xff) + (piece[i] & 0xff);
            sum[i] = (byte)carry;
            carry >>>= 8;
        }
        for (int i = sum.length - 1; carry != 0 && i >= 0; i--) {
            carry += sum[i] & 0xff;
            sum[i] = (byte)carry;
            carry >>>= 8;
        }
    }

    private static int gcd(final int a, final int b) {
        return (b == 0) ? a : gcd(b, a % b);
    }
}
