package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: starts the MIT Kerberos KDC of scripts/kdc.sh (realm SECURITY.TEST on
 * 127.0.0.1:18888) and points the Kerberos configuration at its krb5.conf. A KDC that this
 * JVM started is stopped through the script when the JVM exits.
 */
public class KdcFixture {
    public static final String REALM = "SECURITY.TEST";
    public static final File DIR = new File("target/kdc");
    public static final File KRB5_CONF = new File(DIR, "krb5.conf");
    /** Keys of SERVICE, aes256 and aes128. */
    public static final File KEYTAB = new File(DIR, "service.keytab");
    public static final String SERVICE = "host/localhost@" + REALM;
    /** Principal without preauthentication, and its password. */
    public static final String ALICE = "alice@" + REALM, ALICE_PW = "alice-pw";
    /** Principal with +requires_preauth, and its password. */
    public static final String BOB = "bob@" + REALM, BOB_PW = "bob-pw";

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            String before = pid();
            script("start");
            if (!pid().equals(before))
                Runtime.getRuntime().addShutdownHook(new Thread(() -> script("stop")));
            started = true;
        }
        System.setProperty("java.security.krb5.conf", KRB5_CONF.getAbsolutePath());
        Config.refresh();
    }

    private static String pid() throws IOException {
        File file = new File(DIR, "kdc.pid");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath())).trim() : "";
    }

    private static void script(String command) {
        try {
            Process p = new ProcessBuilder("bash", "scripts/kdc.sh", command).inheritIO().start();
            if (p.waitFor() != 0)
                throw new IllegalStateException("scripts/kdc.sh " + command + " failed");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
