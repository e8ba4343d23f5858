/*
 * Keeps an ordered array of host addresses, filled from a caller's array, from a DER sequence or
 * from the local machine. asn1Encode writes it as a SEQUENCE of each address's own encoding, in
 * that same order.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A list of network addresses (RFC 4120 HostAddresses).
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        // Only the array is copied; the HostAddress objects inside it stay shared with the caller.
        this.addresses = addresses.clone();
    }

    public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] elements = Krb5.getElements(encoding);
        addresses = new HostAddress[elements.length];
        for (int i = 0; i < elements.length; i++)
            addresses[i] = new HostAddress(elements[i]);
    }

    /** The addresses of this machine. */
    public static HostAddresses getLocalAddresses() throws IOException {
        // Resolves the local host name back to every address it maps to; a failed lookup surfaces
        // as an IOException.
        InetAddress[] inets = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        HostAddress[] addrs = new HostAddress[inets.length];
        for (int i = 0; i < inets.length; i++)
            addrs[i] = new HostAddress(inets[i]);
        return new HostAddresses(addrs);
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        for (HostAddress address : addresses)
            out.write(address.asn1Encode());
        return Krb5.sequence(out, -1);
    }
}
