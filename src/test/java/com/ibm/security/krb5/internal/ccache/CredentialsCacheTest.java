/*
 * Checks that credentials caches interoperate with the MIT tools kinit, kvno and klist, run as
 * child processes against KdcFixture's KDC. Caches written by kinit are opened, searched, saved
 * and listed again. Caches built from the library's own AS logins are saved and read back. Other
 * tests cover the default cache from KRB5CCNAME or user.home, replacement by newer tickets, client
 * and version checks, and file deletion. Every cache file lies in a per-test temporary folder.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.*;

import com.ibm.security.krb5.KdcFixture;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Credentials caches made by MIT kinit and by the library, read back by MIT klist. */
public class CredentialsCacheTest {

    /**
     * Gives each test a fresh directory, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled once in startKdc after the fixture has set the configuration.
     */
    private static PrincipalName alice, tgs;

    @BeforeClass
    public static void startKdc() throws Exception {
        KdcFixture.start();
        alice = new PrincipalName(KdcFixture.ALICE);
        tgs = new PrincipalName("krbtgt/" + KdcFixture.REALM + "@" + KdcFixture.REALM);
    }

    /** Runs an MIT tool with the KDC's krb5.conf; returns its output. */
    private static String mit(String input, String... command) throws Exception {
        // stderr is merged into stdout so that a failing tool's messages appear in the assertion
        // message.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // KRB5_CONFIG makes the MIT tools use the test KDC's configuration instead of the system
        // one.
        pb.environment().put("KRB5_CONFIG", KdcFixture.KRB5_CONF.getAbsolutePath());
        Process p = pb.start();
        // stdin is closed after the input is written, so a tool reading a password sees end of
        // input instead of waiting.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor, so a full pipe cannot stall the child process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private File kinit() throws Exception {
        File cc = new File(tmp.getRoot(), "kinit.cc");
        mit(KdcFixture.ALICE_PW + "\n", "kinit", "-c", "FILE:" + cc, "alice");
        return cc;
    }

    private static Credential asCredential() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(alice, KdcFixture.ALICE_PW.toCharArray());
        builder.action();
        return builder.getCCreds();
    }

    /**
     * Compares the fields that survive a cache round trip; end times are compared in whole
     * seconds, the precision the cache file stores.
     */
    private static void assertSameCredential(Credential a, Credential b) throws Exception {
        assertEquals(a.client, b.client);
        assertEquals(a.server, b.server);
        assertEquals(a.key.getEType(), b.key.getEType());
        assertArrayEquals(a.key.getBytes(), b.key.getBytes());
        assertEquals(a.endTime.getTime() / 1000, b.endTime.getTime() / 1000);
        assertArrayEquals(Arrays.copyOf(a.flags.toBooleanArray(), 12), Arrays.copyOf(b.flags.toBooleanArray(), 12));
        assertArrayEquals(a.ticket.asn1Encode(), b.ticket.asn1Encode());
    }

    @Test
    public void kinitCacheOpensAndSavesForKlist() throws Exception {
        File cc = kinit();
        mit("", "kvno", "-c", cc.getPath(), KdcFixture.SERVICE);    // adds a service ticket
        CredentialsCache cache = CredentialsCache.openCacheAtPath(cc.getPath());
        assertEquals(alice, cache.getClientPrincipal());
        assertEquals(2, cache.getCredentials().length);     // kinit's configuration entries are left out
        Credential tgt = cache.getTicketGrantingTicket();
        assertEquals(tgs, tgt.server);
        assertEquals(tgs, tgt.ticket.sname);
        assertEquals(18, tgt.key.getEType());
        assertEquals(32, tgt.key.getBytes().length);
        assertTrue(tgt.flags.get(9));                        // initial
        assertTrue(tgt.endTime.getTime() > tgt.authTime.getTime());
        // The same instance is returned, not a copy.
        assertSame(tgt, cache.getCredentialFor(tgs));
        PrincipalName service = new PrincipalName(KdcFixture.SERVICE);
        assertEquals(service, cache.getCredentialFor(service).ticket.sname);

        // Null options and empty options both accept the ticket.
        assertSame(tgt, cache.getMatchingCredential(null, tgs));
        assertSame(tgt, cache.getMatchingCredential(new LoginOptions(), tgs));
        LoginOptions forwardable = new LoginOptions();
        // Option 1 asks for a forwardable ticket, which the kinit ticket here does not have, so
        // nothing matches.
        forwardable.set(1, true);
        assertNull(cache.getMatchingCredential(forwardable, tgs));

        cache.save();                                        // version 0x0504, with its header
        assertTrue(mit("", "klist", "-c", cc.getPath()).contains("krbtgt/SECURITY.TEST@SECURITY.TEST"));
        // Opening for a named principal checks that the cache belongs to alice.
        CredentialsCache again = CredentialsCache.openCacheForPrincipalAt(alice, cc.getPath());
        assertSameCredential(tgt, again.getTicketGrantingTicket());
        assertSameCredential(cache.getCredentialFor(service), again.getCredentialFor(service));
    }

    @Test
    public void defaultCacheComesFromKrb5ccname() throws Exception {
        File cc = kinit();
        // KRB5CCNAME is an environment variable, which cannot be changed inside this JVM, so a
        // child JVM with the same classpath runs main.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), getClass().getName());
        pb.environment().put("KRB5CCNAME", "FILE:" + cc);
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertEquals(KdcFixture.ALICE, out.trim());
    }

    /** Run by defaultCacheComesFromKrb5ccname with KRB5CCNAME set. */
    public static void main(String[] args) {
        System.out.println(CredentialsCache.getDefaultCache().getClientPrincipal());
    }

    @Test
    public void libraryCacheIsListedByKlistAndOpensAgain() throws Exception {
        Credential cred = asCredential();
        File cc = new File(tmp.getRoot(), "lib.cc");
        // A new named cache holds no credentials and reports null, not an empty array.
        CredentialsCache cache = CredentialsCache.openNamedCache(alice, cc.getPath());
        assertNull(cache.getCredentials());
        cache.addCredential(cred);
        cache.save();                                        // version 0x0503
        String klist = mit("", "klist", "-c", cc.getPath());
        assertTrue(klist, klist.contains("Default principal: " + KdcFixture.ALICE));
        assertTrue(klist, klist.contains("krbtgt/SECURITY.TEST@SECURITY.TEST"));
        assertSameCredential(cred, CredentialsCache.openCacheAtPath(cc.getPath()).getTicketGrantingTicket());
    }

    @Test
    public void eachCacheKeepsToItsOwnFile() throws Exception {
        File first = new File(tmp.getRoot(), "first.cc"), second = new File(tmp.getRoot(), "second.cc");
        // Opening the second cache already creates its file, which is why it still exists after
        // the first is destroyed.
        CredentialsCache one = CredentialsCache.openNamedCache(alice, first.getPath());
        CredentialsCache.openNamedCache(alice, second.getPath());
        one.addCredential(asCredential());
        one.save();
        // Saving one cache must not write entries into the other.
        assertNull(CredentialsCache.openCacheAtPath(second.getPath()).getCredentials());
        assertEquals(tgs, CredentialsCache.openCacheAtPath(first.getPath()).getTicketGrantingTicket().server);
        one.destroy();
        assertFalse(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void defaultNamedCacheLiesInTheUserHome() throws Exception {
        // The test is skipped when KRB5CCNAME is set, since the default cache would then come from
        // it and not from the home directory.
        org.junit.Assume.assumeTrue(System.getenv("KRB5CCNAME") == null);
        String home = System.getProperty("user.home");
        // user.home is redirected so the default named cache, a file named after user.name, is
        // created in the temporary folder.
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            Credential cred = asCredential();
            CredentialsCache cache = CredentialsCache.getDefaultNamedCache(alice);
            // The file exists before save is called.
            assertTrue(new File(tmp.getRoot(), System.getProperty("user.name")).isFile());
            cache.addCredential(cred);
            cache.save();
            assertEquals(tgs, CredentialsCache.getDefaultCache().getTicketGrantingTicket().server);
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void newerCredentialReplacesOlder() throws Exception {
        Credential c = asCredential();
        // A copy of c whose end time is 60 seconds earlier, with the same client, server and
        // ticket.
        Credential older = new Credential(c.client, c.server, c.key, c.authTime, c.startTime,
            new com.ibm.security.krb5.internal.KerberosTime(c.endTime.getTime() - 60000), c.renewTill,
            false, c.flags, null, null, c.ticket, null);
        CredentialsCache cache = CredentialsCache.openNamedCache(alice, new File(tmp.getRoot(), "r.cc").getPath());
        cache.addCredential(older);
        // The newer entry replaces the older one for the same server, and adding the older one
        // again afterwards leaves the newer in place.
        cache.addCredential(c);
        assertEquals(Arrays.asList(c), Arrays.asList(cache.getCredentials()));
        cache.addCredential(older);
        assertEquals(Arrays.asList(c), Arrays.asList(cache.getCredentials()));
    }

    @Test
    public void streamCacheIsReadForItsClientOnly() throws Exception {
        File cc = kinit();
        // readCache takes the expected client; a stream for another client throws IOException,
        // while the path-based open returns null instead.
        CredentialsCache cache = CredentialsCache.readCache(alice, new FileInputStream(cc));
        assertEquals(tgs, cache.getTicketGrantingTicket().server);
        try {
            CredentialsCache.readCache(new PrincipalName(KdcFixture.BOB), new FileInputStream(cc));
            fail();
        } catch (IOException expected) {
        }
        assertNull(CredentialsCache.openCacheForPrincipalAt(new PrincipalName(KdcFixture.BOB), cc.getPath()));
    }

    @Test
    public void unknownVersionIsRefused() throws Exception {
        byte[] bytes = Files.readAllBytes(kinit().toPath());
        // The first two bytes hold the version, so setting the second byte to 6 makes it 0x0506, a
        // version the reader does not know.
        bytes[1] = 6;
        File cc = tmp.newFile("v6.cc");
        Files.write(cc.toPath(), bytes);
        assertNull(CredentialsCache.openCacheAtPath(cc.getPath()));
        try {
            // The version alone is enough for refusal, even when no client is given.
            CredentialsCache.readCache(null, new ByteArrayInputStream(bytes));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void destroyDeletesTheFile() throws Exception {
        File cc = kinit();
        CredentialsCache.openCacheAtPath(cc.getPath()).destroy();
        assertFalse(cc.exists());
    }
}
