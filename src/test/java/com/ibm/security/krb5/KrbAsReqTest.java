/*
 * Builds AS-REQs with KrbAsReq, encodes them and parses the bytes back into an ASReq, so each
 * assertion checks the encoded form. A temporary krb5.conf supplies the default realm AS.TEST and
 * turns addresses off. The tests cover the client and service names, etypes, times and nonce, the
 * encrypted-timestamp padata, rtime only for renewable requests, refused KDC options, and a client
 * without a realm.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.*;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The AS-REQ that KrbAsReq builds. */
public class KrbAsReqTest {

    /**
     * A fixed time in epoch milliseconds, so a decoded time can be compared for equality.
     */
    private static final KerberosTime TILL = new KerberosTime(1900000000000L);

    @BeforeClass
    public static void configure() throws Exception {
        File conf = File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        // noaddresses = true is why the request below carries no addresses, and default_realm is
        // what gives the bare name "alice" its realm.
        Files.write(conf.toPath(), ("[libdefaults]\n  default_realm = AS.TEST\n  noaddresses = true\n"
            + "[realms]\n  AS.TEST = {\n    kdc = 127.0.0.1:18888\n  }\n").getBytes());
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Config.refresh();
    }

    private static ASReq parse(KrbAsReq req) throws Exception {
        return new ASReq(req.encode());
    }

    @Test
    public void encodesTheRequest() throws Exception {
        PrincipalName client = new PrincipalName("alice");
        // Without a key, no preauthentication data is added, and the server defaults to the
        // realm's krbtgt.
        KrbAsReq req = new KrbAsReq(null, null, client, null, null, TILL, null, new int[] { 18, 17 }, null);
        KDCReqBody body = parse(req).reqBody;
        assertNull(parse(req).paData);
        assertEquals("alice@AS.TEST", body.cname.toString());
        assertEquals("krbtgt/AS.TEST@AS.TEST", body.sname.toString());
        assertArrayEquals(new int[] { 18, 17 }, body.eType);
        assertEquals(TILL, body.till);
        // The nonce is chosen inside KrbAsReq, so the encoded value is compared with the one the
        // object keeps.
        assertEquals(req.getAsReq().reqBody.nonce, body.nonce);
        assertNull(body.addresses);
        assertNull(body.from);
    }

    @Test
    public void carriesATimestampEncryptedInTheKey() throws Exception {
        // A key of etype 18 makes the request carry padata type 2, the encrypted timestamp.
        EncryptionKey key = new EncryptionKey(18, new byte[32]);
        PrincipalName client = new PrincipalName("bob@AS.TEST");
        ASReq req = parse(new KrbAsReq(key, null, client, null, null, TILL, null, new int[] { 18 }, null));
        assertEquals(2, req.paData[0].type);
        // Key usage 1 is the usage RFC 4120 gives to the AS-REQ encrypted timestamp.
        byte[] plain = new EncryptedData(new DerValue(req.paData[0].value)).decrypt(key, 1);
        long time = new PAEncTSEnc(new DerValue(plain)).pATimeStamp.getTime();
        // The timestamp must be the current time, within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
    }

    @Test
    public void keepsRenewTillOnlyWhenRenewableIsAsked() throws Exception {
        PrincipalName client = new PrincipalName("alice");
        KDCOptions options = new KDCOptions();
        // Options without renewable drop rtime even though a time is passed.
        assertNull(parse(new KrbAsReq(null, options, client, null, TILL, TILL, TILL, new int[] { 18 }, null)).reqBody.rtime);
        // Bit 8 is renewable in RFC 4120 KDCOptions numbering.
        options.set(8, true);
        assertEquals(TILL, parse(new KrbAsReq(null, options, client, null, null, TILL, TILL, new int[] { 18 }, null)).reqBody.rtime);
    }

    @Test
    public void refusesForbiddenOptions() throws Exception {
        KDCOptions options = new KDCOptions();
        // Setting bit 31 makes the constructor throw before anything is encoded.
        options.set(31, true);
        try {
            new KrbAsReq(null, options, new PrincipalName("alice"), null, null, TILL, null, new int[] { 18 }, null);
            fail();
        } catch (KrbException e) {
            assertEquals(101, e.returnCode());
        }
    }

    @Test(expected = RealmException.class)
    public void refusesAClientWithoutRealm() throws Exception {
        // Unlike the string form, which picked up AS.TEST, this constructor leaves the realm null,
        // and KrbAsReq refuses the client.
        new KrbAsReq(null, null, new PrincipalName(1, new String[] { "alice" }, null), null, null, TILL, null, new int[] { 18 }, null);
    }
}
