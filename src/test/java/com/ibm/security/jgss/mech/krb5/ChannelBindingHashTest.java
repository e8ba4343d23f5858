/*
 * Checks ChannelBindingHash in three ways: the byte layout that serialize produces from two
 * addresses and application data, equality over those same three parts, and how the static matches
 * check treats absent bindings or an absent digest.
 */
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

    private static ChannelBindingHash bindings(String acceptor, byte[] appData) throws Exception {
        return new ChannelBindingHash(new ChannelBinding(InetAddress.getByName("127.0.0.1"),
            InetAddress.getByName(acceptor), appData));
    }

    @Test
    public void serializesInRfc1964Layout() throws Exception {
        // Multi-byte integers here are 4-byte little-endian. 2, 0, 0, 0 reads as 2, and 4, 0, 0, 0
        // is a length of 4 that matches the four IPv4 bytes after it. The application-data part
        // has only a leading 3 before its three raw bytes, with no length field.
        byte[] expected = {
            2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1,   // initiator: type, length, address
            2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 2,   // acceptor
            3, 0, 0, 0, 7, 8, 9                     // application data
        };
        assertArrayEquals(expected, bindings("127.0.0.2", new byte[] {7, 8, 9}).serialize());
    }

    @Test
    public void equalsComparesAddressesAndApplicationData() throws Exception {
        ChannelBindingHash one = bindings("127.0.0.2", new byte[] {1});
        assertEquals(one, bindings("127.0.0.2", new byte[] {1}));
        assertNotEquals(one, bindings("127.0.0.2", new byte[] {2}));
        assertNotEquals(one, bindings("127.0.0.3", new byte[] {1}));
        // a plain ChannelBinding is not one
        assertFalse(one.equals(new ChannelBinding(null)));
    }

    @Test
    public void matchesWithoutBindingsAcceptsAnyDigest() throws Exception {
        // With null bindings, matches accepts a 16-byte digest. Once bindings exist, a null digest
        // is refused with a GSSException instead.
        assertTrue(ChannelBindingHash.matches(null, new byte[16]));
        ChannelBindingHash one = bindings("127.0.0.2", null);
        assertThrows(GSSException.class, () -> ChannelBindingHash.matches(one, null));
        // the digest algorithm name is a hidden literal: computing it ends in its GSSException
        assertThrows(GSSException.class, () -> ChannelBindingHash.matches(one, new byte[16]));
    }
}
