/*
 * Runs AS exchanges against the KDC that KdcFixture starts, covering password, preauthenticated
 * and keytab logins, service targets, KDC error codes, salts from the KDC, nonce checks and the
 * order in which builder calls are allowed. The Kerberos configuration is a JVM-wide system
 * property plus Config state, so the TCP test points it at a throwaway krb5.conf and then restores
 * the fixture's configuration in a finally block.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.ccache.Credential;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.security.auth.kerberos.KeyTab;

import org.junit.BeforeClass;
import org.junit.Test;

public class KrbAsReqBuilderTest {

    @BeforeClass
    public static void startKdc() throws Exception {
        // start also resets java.security.krb5.conf, so it must run before any builder reads the
        // configuration.
        KdcFixture.start();
    }

    private static Credentials login(String name, String password) throws Exception {
        return new KrbAsReqBuilder(new PrincipalName(name), password.toCharArray()).action().getCreds();
    }

    /**
     * Returns the code of the KrbException that the login throws, and fails the test if the login
     * succeeds.
     */
    private static int failureCode(String name, String password) throws Exception {
        try {
            login(name, password);
        } catch (KrbException e) {
            return e.returnCode();
        }
        fail();
        // Never reached, because fail() throws, but the compiler cannot tell that and still needs
        // a return.
        return 0;
    }

    @Test
    public void passwordGivesTicketGrantingTicket() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(KdcFixture.ALICE), KdcFixture.ALICE_PW.toCharArray());
        Credentials creds = builder.action().getCreds();
        assertEquals("krbtgt/SECURITY.TEST@SECURITY.TEST", creds.getServer().toString());
        assertEquals(KdcFixture.ALICE, creds.getClient().toString());
        assertEquals(creds.getServer(), creds.getTicket().sname);
        // Etype 18 is aes256-cts-hmac-sha1-96, so the KDC chose the strongest type offered.
        assertEquals(18, creds.getSessionKey().getEType());
        long now = System.currentTimeMillis();
        // Allows 5 seconds of clock difference between this JVM and the KDC.
        assertTrue(creds.getAuthTime().getTime() <= now + 5000);
        assertTrue(creds.getEndTime().getTime() > now + 3600 * 1000);
        // getCCreds gives the same ticket in its credentials-cache form.
        Credential cc = builder.getCCreds();
        assertEquals(creds.getServer(), cc.server);
        assertEquals(creds.getSessionKey(), cc.key);
    }

    @Test
    public void preauthRequiredIsAnsweredWithTimestamp() throws Exception {
        // BOB requires preauthentication, so a successful login shows that the builder answered
        // the KDC's preauth-required error by sending again with an encrypted timestamp.
        assertEquals(KdcFixture.BOB, login(KdcFixture.BOB, KdcFixture.BOB_PW).getClient().toString());
    }

    @Test
    public void keyTabGivesCredentials() throws Exception {
        KeyTab keyTab = KeyTab.getInstance(KdcFixture.KEYTAB);
        PrincipalName service = new PrincipalName(KdcFixture.SERVICE);
        // A keytab login authenticates the service principal itself, which therefore becomes the
        // client of the credentials.
        assertEquals(service, new KrbAsReqBuilder(service, keyTab).action().getCreds().getClient());
    }

    @Test
    public void targetGivesServiceTicket() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(KdcFixture.ALICE), KdcFixture.ALICE_PW.toCharArray());
        // With a target set, the AS issues the service ticket directly instead of a krbtgt ticket.
        builder.setTarget(new PrincipalName(KdcFixture.SERVICE));
        assertEquals(KdcFixture.SERVICE, builder.action().getCreds().getTicket().sname.toString());
    }

    @Test
    public void kdcErrorsRaiseTheirCode() throws Exception {
        // BOB's wrong password is rejected by the KDC itself, while ALICE needs no
        // preauthentication, so her wrong password is only detected when the reply is decrypted on
        // this side.
        assertEquals(24, failureCode(KdcFixture.BOB, "wrong"));       // KDC_ERR_PREAUTH_FAILED
        assertEquals(6, failureCode("nobody@SECURITY.TEST", "x"));    // KDC_ERR_C_PRINCIPAL_UNKNOWN
        assertEquals(31, failureCode(KdcFixture.ALICE, "wrong"));     // reply fails its integrity check
    }

    @Test
    public void keysAfterActionUseTheKdcSalt() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(KdcFixture.ALICE), KdcFixture.ALICE_PW.toCharArray());
        // getKeys(true) after action derives the keys with the salt the KDC reported. The expected
        // keys are rebuilt below from the realm followed by the user name.
        EncryptionKey[] keys = builder.action().getKeys(true);
        assertEquals(2, keys.length);
        for (EncryptionKey key : keys)
            assertEquals(EncryptionKey.acquireSecretKey(KdcFixture.ALICE_PW.toCharArray(), "SECURITY.TESTalice", key.getEType(), null), key);
    }

    @Test
    public void replyIsCheckedAgainstTheRequest() throws Exception {
        PrincipalName alice = new PrincipalName(KdcFixture.ALICE);
        // The request is built and sent by hand, with only etype 18, so the reply can be decrypted
        // against different requests.
        KrbAsReq request = new KrbAsReq(null, null, alice, null, null, null, null, new int[] { 18 }, null);
        KrbAsRep reply = new KrbAsRep(new KdcComm(KdcFixture.REALM).send(request.encode()));
        try {
            // A second request carries a fresh nonce, so the reply does not match it. The reply
            // then still decrypts against its own request, which shows that the failed attempt
            // left it usable.
            reply.decryptUsingPassword(KdcFixture.ALICE_PW.toCharArray(),
                new KrbAsReq(null, null, alice, null, null, null, null, new int[] { 18 }, null), alice);
            fail();
        } catch (KrbException e) {
            assertEquals(41, e.returnCode());                        // another nonce: KRB_AP_ERR_MODIFIED
        }
        reply.decryptUsingPassword(KdcFixture.ALICE_PW.toCharArray(), request, alice);
        assertEquals(alice, reply.getCreds().getClient());
    }

    @Test
    public void callsOutOfOrderAreRefused() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(KdcFixture.ALICE), KdcFixture.ALICE_PW.toCharArray());
        // Each step is refused unless its state is reached: getCreds before action, action twice,
        // getCCreds after destroy, and getKeys on a keytab builder that has not run.
        expectIllegalState(() -> builder.getCreds());
        builder.action();
        expectIllegalState(() -> builder.action());
        builder.destroy();
        expectIllegalState(() -> builder.getCCreds());
        // Reflection reads the private password array to prove that destroy overwrote it in place
        // with zero chars.
        java.lang.reflect.Field password = KrbAsReqBuilder.class.getDeclaredField("password");
        password.setAccessible(true);
        assertArrayEquals(new char[KdcFixture.ALICE_PW.length()], (char[]) password.get(builder));   // zeroed
        KrbAsReqBuilder keyTabBuilder = new KrbAsReqBuilder(new PrincipalName(KdcFixture.SERVICE),
            KeyTab.getInstance(KdcFixture.KEYTAB));
        expectIllegalState(() -> keyTabBuilder.getKeys(false));
    }

    /**
     * Lets lambdas throw checked exceptions, which Runnable does not allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static void expectIllegalState(Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /** A dead KDC is passed over; a KRB_ERR_RESPONSE_TOO_BIG by UDP makes the request go again by TCP. */
    @Test
    public void tooBigReplyIsFetchedByTcp() throws Exception {
        File conf = new File(KdcFixture.DIR, "tcp-krb5.conf");
        // A UDP socket is bound only to learn a free port and then closed, so the first kdc entry
        // points at a port where nothing answers.
        int dead;
        try (DatagramSocket s = new DatagramSocket()) {
            dead = s.getLocalPort();
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The TCP server takes an ephemeral port and the UDP socket binds the same number, so one
        // kdc entry serves both transports.
        try (ServerSocket tcp = new ServerSocket(0, 1, loopback);
             DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), loopback)) {
            Files.write(conf.toPath(), ("[realms]\nFAKE.TEST = {\nkdc = 127.0.0.1:" + dead + "\nkdc = 127.0.0.1:"
                + tcp.getLocalPort() + "\n}\n").getBytes());
            System.setProperty("java.security.krb5.conf", conf.getPath());
            com.ibm.security.krb5.internal.Config.refresh();
            // Code 52 is the too-big error the fake KDC sends back over UDP.
            byte[] tooBig = new KRBError(null, null, KerberosTime.now(), 0, 52, null,
                new PrincipalName("krbtgt/FAKE.TEST@FAKE.TEST"), null, null).asn1Encode();
            // The fake KDC answers the first datagram with that error, then accepts one TCP
            // connection, reads a request framed by a 4-byte big-endian length, and replies with
            // the length 3 followed by the bytes 1, 2, 3.
            Thread kdc = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    udp.receive(p);
                    udp.send(new DatagramPacket(tooBig, tooBig.length, p.getSocketAddress()));
                    try (Socket s = tcp.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        in.readFully(new byte[in.readInt()]);
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        out.writeInt(3);
                        out.write(new byte[] { 1, 2, 3 });
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            kdc.start();
            // The request is a single arbitrary byte. send returns the raw TCP reply without
            // framing, which proves that the dead KDC was skipped and that the retry went over
            // TCP.
            assertArrayEquals(new byte[] { 1, 2, 3 }, new KdcComm("FAKE.TEST").send(new byte[] { 9 }));
            // Waits for the fake KDC to finish before the try block closes its sockets.
            kdc.join();
        } finally {
            // Puts the shared KDC configuration back for the tests that follow; the KDC is not
            // started a second time.
            KdcFixture.start();
        }
    }
}
