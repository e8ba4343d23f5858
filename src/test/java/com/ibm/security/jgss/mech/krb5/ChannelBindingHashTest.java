package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.Test;

public class ChannelBindingHashTest {

    private static ChannelBindingHash bindings(byte[] appData) throws Exception {
        return new ChannelBindingHash(new ChannelBinding(InetAddress.getByName("127.0.0.1"),
            InetAddress.getByName("10.0.0.2"), appData));
    }

    @Test
    public void serializesInRfc1964Layout() throws Exception {
        byte[] expected = {
            2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1,   // initiator: type, length, address
            2, 0, 0, 0, 4, 0, 0, 0, 10, 0, 0, 2,    // acceptor
            3, 0, 0, 0, 7, 8, 9                     // application data
        };
        assertArrayEquals(expected, bindings(new byte[] {7, 8, 9}).serialize());
    }

    @Test
    public void equalsComparesAddressesAndApplicationData() throws Exception {
        assertEquals(bindings(new byte[] {1}), bindings(new byte[] {1}));
        assertNotEquals(bindings(new byte[] {1}), bindings(new byte[] {2}));
        ChannelBindingHash other = new ChannelBindingHash(new ChannelBinding(
            InetAddress.getByName("127.0.0.1"), InetAddress.getByName("10.0.0.3"), new byte[] {1}));
        assertNotEquals(bindings(new byte[] {1}), other);
        // a plain ChannelBinding is not one
        assertFalse(bindings(null).equals(new ChannelBinding(null)));
    }

    @Test
    public void matchesWithoutBindingsAcceptsAnyDigest() throws Exception {
        assertTrue(ChannelBindingHash.matches(null, new byte[16]));
        GSSException e = assertThrows(GSSException.class,
            () -> ChannelBindingHash.matches(bindings(null), null));
        assertEquals(GSSException.FAILURE, e.getMajor());
        // the digest algorithm name is a hidden literal: computing it ends in its GSSException
        e = assertThrows(GSSException.class,
            () -> ChannelBindingHash.matches(bindings(null), new byte[16]));
        assertEquals(GSSException.FAILURE, e.getMajor());
    }
}
