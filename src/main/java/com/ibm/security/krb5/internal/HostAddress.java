/*
 * Holds one network address as a type code and raw octets, built from an InetAddress, from given
 * values or from DER. equals and hashCode go by the type and the octet contents, not by array
 * identity.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A network address (RFC 4120 HostAddress): its type (2 for IPv4, 24 for IPv6) and its octets.
 */
public class HostAddress {

    public static final int ADDRTYPE_INET = 2;
    public static final int ADDRTYPE_INET6 = 24;

    public int addrType;
    public byte[] address;

    /** The address of an InetAddress; a null one gives a null address. */
    public HostAddress(InetAddress inet) {
        // With a null InetAddress, addrType stays 0 and address stays null.
        if (inet != null) {
            // Any InetAddress that is not IPv6 gets type 2; getAddress gives 4 octets for IPv4 and
            // 16 for IPv6.
            addrType = inet instanceof Inet6Address ? ADDRTYPE_INET6 : ADDRTYPE_INET;
            address = inet.getAddress();
        }
    }

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address;
    }

    public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
        // Mask 3 makes both the type [0] and the octets [1] required.
        DerValue[] f = Krb5.getFields(encoding, -1, 2, 3);
        addrType = f[0].getInteger();
        address = f[1].getOctetString();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(addrType));
        Krb5.putField(out, 1, Krb5.octets(address));
        return Krb5.sequence(out, -1);
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares octets by content, so two objects with the same type and equal
        // but separate arrays are equal.
        return o instanceof HostAddress && addrType == ((HostAddress)o).addrType
            && Arrays.equals(address, ((HostAddress)o).address);
    }

    @Override
    public int hashCode() {
        // Uses only what equals compares; for example, type 2 contributes 62 plus the array's
        // content hash.
        return addrType * 31 + Arrays.hashCode(address);
    }
}
