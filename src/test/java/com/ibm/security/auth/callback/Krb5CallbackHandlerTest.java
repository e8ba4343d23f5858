/*
 * Checks that Krb5CallbackHandler fills name, password and text input from standard input, one
 * line each, and sends the warning text to standard output and the prompts to standard error. It
 * also checks that unsupported callbacks are rejected. The test swaps System.in, out and err, and
 * the @After method puts the originals back.
 */
package com.ibm.security.auth.callback;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.*;

import org.junit.After;
import org.junit.Test;

public class Krb5CallbackHandlerTest {

    /**
     * The real streams are captured when the test instance is built, so restore can reinstate them
     * after each test.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    @After
    public void restore() {
        System.setIn(in);
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    public void answersFromStandardInputAndPrintsMessages() throws Exception {
        // standard input as a terminal gives it: one typed line a read
        System.setIn(new ByteArrayInputStream("alice\nsecret\nhello there\n".getBytes()) {
            // Each read(byte[]) call stops after a newline, so it returns at most one line
            // including its '\n'. Combined with available() returning 0, this mimics a terminal
            // that hands over one typed line per read.
            public synchronized int read(byte[] b, int off, int len) {
                int n = 0;
                for (int c = 0; n < len && c != '\n' && (c = read()) != -1; ) {
                    b[off + n++] = (byte) c;
                }
                // -1 is returned only when nothing was read and a non-zero length was asked for,
                // marking end of input.
                return n == 0 && len > 0 ? -1 : n;
            }

            public synchronized int available() {
                return 0;
            }
        });
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        ByteArrayOutputStream prompts = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        System.setErr(new PrintStream(prompts, true));
        NameCallback name = new NameCallback("name? ");
        PasswordCallback password = new PasswordCallback("password? ", false);
        TextInputCallback text = new TextInputCallback("text? ");

        new Krb5CallbackHandler().handle(new Callback[] { name, password,
                new TextOutputCallback(TextOutputCallback.WARNING, "mind the realm"), text });

        assertEquals("alice", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
        assertEquals("hello there", text.getText());
        assertTrue(shown.toString().contains("mind the realm"));
        // Prompts are written to standard error in callback order with no line breaks, and the
        // output callback adds nothing to that stream.
        assertEquals("name? password? text? ", prompts.toString());
    }

    @Test(expected = UnsupportedCallbackException.class)
    public void rejectsOtherCallbacks() throws Exception {
        new Krb5CallbackHandler().handle(new Callback[] { new LanguageCallback() });
    }
}
