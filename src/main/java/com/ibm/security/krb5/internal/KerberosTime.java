/*
 * Wraps a millisecond count since the epoch, converts it to Date and to GeneralizedTime for DER,
 * and compares instances by that count.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * A point in time (RFC 4120 KerberosTime), encoded as a GeneralizedTime to the second.
 */
public class KerberosTime {

    private final long millis;

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    public KerberosTime(Date time) {
        this(time.getTime());
    }

    public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
        this(encoding.getGeneralizedTime());
    }

    public static KerberosTime now() {
        return new KerberosTime(System.currentTimeMillis());
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(toDate());
        return out.toByteArray();
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return millis;
    }

    public Date toDate() {
        return new Date(millis);
    }

    /** The microseconds within the second (RFC 4120 Microseconds). */
    public int getMicroSeconds() {
        // floorMod keeps the result between 0 and 999000 even before the epoch: 1500 ms gives
        // 500000, and -1 ms gives 999000. Results are multiples of 1000 because only milliseconds
        // are stored.
        return (int)Math.floorMod(millis, 1000L) * 1000;
    }

    @Override
    public boolean equals(Object o) {
        // Compares whole millisecond counts, so two times in the same second but with different
        // milliseconds are unequal.
        return o instanceof KerberosTime && millis == ((KerberosTime)o).millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return toDate().toString();
    }
}
