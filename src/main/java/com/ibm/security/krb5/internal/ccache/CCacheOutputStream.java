/*
 * Serializes a credentials cache with DataOutputStream's big-endian writes. The version given to
 * the constructor chooses the layout: 1281 (0x0501) counts the realm among the principal's names
 * and leaves out the name type, 1283 (0x0503) writes the key type twice, and 1284 (0x0504) adds a
 * header before the client principal. writeHeader is called once, then writeCredential for each
 * credential. Byte arrays go out as a 4-byte length and their bytes, and times as 4-byte seconds.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A CCacheOutputStream writes a credentials cache in the layout that
 * CCacheInputStream reads: the file format version, the header (version
 * 0x0504 only), the client principal, then the credentials.
 *
 * @see CCacheInputStream
 */
class CCacheOutputStream extends DataOutputStream {

    private final int version;

    CCacheOutputStream(OutputStream os, int version) {
        super(os);
        this.version = version;
    }

    /**
     * Writes the file format version, the header and the client principal.
     */
    void writeHeader(PrincipalName p) throws IOException {
        writeShort(version);
        if (version == 1284) {
            writeShort(12);         // one header field: tag 1, the KDC time offset
            // The 12 written above is this field's 2-byte tag and 2-byte length plus its 8 bytes
            // of value, which are the two zero ints below.
            writeShort(1);
            writeShort(8);
            writeInt(0);
            writeInt(0);
        }
        writePrincipal(p);
    }

    /**
     * Writes a credential.
     */
    void writeCredential(Credential c) throws IOException, Asn1Exception {
        writePrincipal(c.client);
        writePrincipal(c.server);
        writeShort(c.key.getEType());
        if (version == 1283)
            writeShort(c.key.getEType());
        writeData(c.key.getBytes());
        writeTime(c.authTime);
        writeTime(c.startTime);
        writeTime(c.endTime);
        writeTime(c.renewTill);
        writeByte(c.isEphemeral ? 1 : 0);
        int bits = 0;
        boolean[] flags = c.flags.toBooleanArray();
        // Flag i becomes bit 31 - i, so flag 0 is the top bit. For example, flags 1 and 8 give
        // 0x40000000 | 0x00800000 = 0x40800000. Flags past 32 are dropped.
        for (int i = 0; i < flags.length && i < 32; i++) {
            if (flags[i])
                bits |= 0x80000000 >>> i;
        }
        writeInt(bits);
        // A null address list or null authorization data is written as a count of zero, the same
        // as an empty one.
        HostAddress[] addrs = c.cAddr == null ? new HostAddress[0] : c.cAddr.getAddresses();
        writeInt(addrs.length);
        for (HostAddress a : addrs) {
            writeShort(a.addrType);
            writeData(a.address);
        }
        AuthorizationDataEntry[] entries = c.authData == null
                ? new AuthorizationDataEntry[0] : c.authData.getEntries();
        writeInt(entries.length);
        for (AuthorizationDataEntry e : entries) {
            writeShort(e.adType);
            writeData(e.adData);
        }
        // A missing ticket is written as length 0 with no bytes following.
        writeData(c.ticket == null ? null : c.ticket.asn1Encode());
        writeData(c.secondTicket == null ? null : c.secondTicket.asn1Encode());
    }

    private void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        if (version == 1281) {
            writeInt(names.length + 1);     // version 0x0501 counts the realm
        } else {
            writeInt(p.getNameType());
            writeInt(names.length);
        }
        writeData(p.getRealmAsString().getBytes(StandardCharsets.UTF_8));
        for (String name : names)
            writeData(name.getBytes(StandardCharsets.UTF_8));
    }

    private void writeTime(KerberosTime t) throws IOException {
        // Milliseconds are cut down to whole seconds and cast to int, and a null time is written
        // as 0.
        writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
    }

    private void writeData(byte[] data) throws IOException {
        writeInt(data == null ? 0 : data.length);
        if (data != null)
            write(data);
    }
}
