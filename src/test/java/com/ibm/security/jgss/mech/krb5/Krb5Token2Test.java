/*
 * Round-trips Kerberos GSS tokens through Krb5Token2. A version-1 instance encodes an AP-REQ,
 * AP-REP or KRB-ERROR, and a version-2 instance wraps received bytes that createChild decodes into
 * a typed child. That child's getters return the message it holds and parseHeader reads the
 * authenticator checksum data. The class setup starts the KDC fixture once and fetches a service
 * ticket into creds, which all tests share. sendApReq runs the full path: it encodes and parses
 * the token, decrypts the ticket with the service keytab, then decrypts the authenticator with the
 * session key.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KdcFixture;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class Krb5Token2Test {

    private static final int FLAGS = 0x3e;  // mutual, replay, sequence, confidentiality, integrity
    /**
     * Set once in serviceTicket and then only read. It supplies the client name, the ticket and
     * the session key for every token built here.
     */
    private static Credentials creds;

    @BeforeClass
    public static void serviceTicket() throws Exception {
        KdcFixture.start();
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(KdcFixture.ALICE),
            KdcFixture.ALICE_PW.toCharArray());
        builder.setTarget(new PrincipalName(KdcFixture.SERVICE));
        // The target is set to the service principal, so the ticket the AS exchange returns is one
        // that the service keytab can decrypt in sendApReq.
        creds = builder.action().getCreds();
    }

    private static Krb5Token2 parse(byte[] token) throws GSSException {
        // Version 2 only holds the received bytes. createChild does the decoding, and the result
        // is cast back so that the message getters can be called on it.
        return (Krb5Token2)new Krb5Token2(2, token, 0, token.length).createChild();
    }

    private static int major(ThrowingRunnable run) {
        // Returns the major status of the GSSException the runnable must throw. assertThrows fails
        // the test if nothing is thrown or if another type is thrown.
        return assertThrows(GSSException.class, run).getMajor();
    }

    /** Builds and parses back an AP-REQ token; checks its ticket, returns its authenticator. */
    private static Authenticator sendApReq(Krb5Token2[] parsed, KRBCred cred, EncryptionKey subkey)
            throws Exception {
        // 42 is the sequence number that the first test later reads back out of the decrypted
        // authenticator. FLAGS and the delegated credential end up in the checksum data.
        byte[] token = new Krb5Token2(1, new APOptions(), creds, 42, null, FLAGS, cred, subkey).toBytes();
        parsed[0] = parse(token);
        APReq req = parsed[0].getApReq();
        Ticket ticket = req.getTicket();
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(KeyTab.getInstance(KdcFixture.KEYTAB),
            new PrincipalName(KdcFixture.SERVICE));
        // Picks the keytab key whose type matches the ticket and decrypts with key usage 2. This
        // only succeeds if the ticket was really issued for the service.
        ticket.encPart.decrypt(EncryptionKey.findKey(ticket.encPart.getEType(), keys), 2);
        // The authenticator is encrypted under the session key with key usage 11, not under the
        // subkey it carries.
        return new Authenticator(req.getAuthenticator().decrypt(creds.getSessionKey(), 11));
    }

    @Test
    public void apReqCarriesTicketAuthenticatorAndFlags() throws Exception {
        // A 16-byte key of type 17 whose first byte is 7 and whose rest is zero padding from
        // copyOf.
        EncryptionKey subkey = new EncryptionKey(17, Arrays.copyOf(new byte[] {7}, 16));
        Krb5Token2[] parsed = new Krb5Token2[1];
        Authenticator auth = sendApReq(parsed, null, subkey);
        assertEquals(creds.getClient(), auth.getCname());
        assertEquals(Integer.valueOf(42), auth.getSeqNumber());
        assertEquals(subkey, auth.getSubKey());
        assertEquals(Krb5Token2.GSS_CHECKSUM_TYPE, auth.getChecksum().getType());
        byte[] data = auth.getChecksum().getBytes();
        // The checksum data starts with a little-endian length of 16, which is the size of the
        // channel-binding digest that occupies bytes 4 to 19.
        assertArrayEquals(new byte[] {16, 0, 0, 0}, Arrays.copyOf(data, 4));
        // no channel bindings: the zero digest
        assertArrayEquals(new byte[16], Arrays.copyOfRange(data, 4, 20));
        // parseHeader reads the same bytes back. Without a delegated credential, getKrbCred stays
        // null.
        parsed[0].parseHeader(data);
        assertEquals(FLAGS, parsed[0].getContextFlags());
        assertArrayEquals(new byte[16], parsed[0].getChecksum());
        assertNull(parsed[0].getKrbCred());
    }

    @Test
    public void apReqCarriesDelegatedCredential() throws Exception {
        // The encrypted part is just an empty DER SEQUENCE under the session key with usage 14.
        // That is enough for a credential that is only carried and compared.
        KRBCred cred = new KRBCred(new Ticket[] {creds.getTicket()},
            new EncryptedData(creds.getSessionKey(), new byte[] {0x30, 0}, 14));
        Krb5Token2[] parsed = new Krb5Token2[1];
        byte[] data = sendApReq(parsed, cred, null).getChecksum().getBytes();
        // Four length bytes, 16 digest bytes and 4 flag bytes fill bytes 0 to 23. Bytes 24 and 25
        // then hold 1, 0, the marker that a credential follows.
        assertArrayEquals(new byte[] {1, 0}, Arrays.copyOfRange(data, 24, 26));
        parsed[0].parseHeader(data);
        assertEquals(FLAGS, parsed[0].getContextFlags());
        // Comparing DER encodings checks byte for byte that the credential survived the round
        // trip.
        assertArrayEquals(cred.asn1Encode(), parsed[0].getKrbCred().asn1Encode());
    }

    @Test
    public void apRepAndKrbErrorParseBack() throws Exception {
        // An empty SEQUENCE under the session key with usage 12. It is only encoded and compared
        // here, never decrypted.
        APRep rep = new APRep(new EncryptedData(creds.getSessionKey(), new byte[] {0x30, 0}, 12));
        Krb5Token2 child = parse(new Krb5Token2(1, rep).toBytes());
        assertArrayEquals(rep.asn1Encode(), child.getApRep().asn1Encode());
        // A child only answers for the message it holds, so asking an AP-REP child for an AP-REQ
        // gives UNAVAILABLE.
        assertEquals(GSSException.UNAVAILABLE, major(child::getApReq));

        // A fixed timestamp keeps the error value the same on every run, so equals can compare it
        // with the parsed one.
        KRBError err = new KRBError(null, null, new KerberosTime(1700000000000L), 0, 41, null,
            new PrincipalName(KdcFixture.SERVICE), "modified", new byte[] {5});
        child = parse(new Krb5Token2(1, err).toBytes());
        assertEquals(err, child.getKrbError());
        assertEquals(GSSException.UNAVAILABLE, major(child::getApRep));
    }

    @Test
    public void rejectsUnknownTokensAndWrongVersions() {
        // The leading 4, 0 matches no identifier the parser accepts, so parsing ends in
        // DEFECTIVE_TOKEN.
        byte[] unknown = {4, 0, 0x30, 0};
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> parse(unknown)));
        // An accepted identifier followed by bytes that are not valid DER fails with FAILURE
        // rather than DEFECTIVE_TOKEN.
        assertEquals(GSSException.FAILURE, major(() -> parse(new byte[] {1, 0, 5, 5})));
        // Version 4 is refused by the constructor before any parsing takes place.
        assertEquals(GSSException.FAILURE, major(() -> new Krb5Token2(4, unknown, 0, 4)));
        // only version 1 encodes, only version 2 parses, only a parsed version 3 gives its header
        assertEquals(GSSException.FAILURE, major(() -> new Krb5Token2(2, unknown, 0, 4).toBytes()));
        assertEquals(GSSException.FAILURE, major(() -> new Krb5Token2(1, unknown, 0, 4).createChild()));
        assertEquals(GSSException.UNAVAILABLE, major(() -> new Krb5Token2(2, (APReq)null).getContextFlags()));
    }

    @Test
    public void parseHeaderRejectsMalformedChecksumData() throws Exception {
        // The null AP-REQ does not matter here, because each call to parseHeader is handed its
        // checksum data directly.
        Krb5Token2 token = new Krb5Token2(3, (APReq)null);
        // Four malformed inputs, each refused with DEFECTIVE_TOKEN. The first is 20 bytes, too
        // short for the flags. The second has a length field of 8 instead of 16. The third is 26
        // bytes, past the flags but too short for a credential length. The last has marker 1 and a
        // length of 5 at byte 26, so it needs bytes 28 to 32 of a 31-byte array.
        byte[] wrongLength = new byte[24];
        wrongLength[0] = 8;
        byte[] noCredLength = Arrays.copyOf(new byte[] {16}, 26);
        byte[] badCredLength = Arrays.copyOf(new byte[] {16}, 31);
        badCredLength[24] = 1;
        badCredLength[26] = 5;
        for (byte[] header : new byte[][] {new byte[20], wrongLength, noCredLength, badCredLength})
            assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> token.parseHeader(header)));
    }
}
