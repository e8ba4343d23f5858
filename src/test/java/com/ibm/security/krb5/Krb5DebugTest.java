/*
 * Checks that a Krb5Debug prints text and hex dumps only while their category is set, and prints
 * exceptions only while that category or ALL is on. Each test routes System.out and System.err
 * into byte buffers and switches debugging off before and after, because the on() checks are
 * static and would otherwise carry state from one test into the next.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {

    /**
     * The original streams are kept so restore can put them back and later tests write to the real
     * console again.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    private final ByteArrayOutputStream traces = new ByteArrayOutputStream();
    private final Krb5Debug debug = new Krb5Debug("[test]");

    @Before
    public void capture() {
        System.setOut(new PrintStream(shown, true));
        System.setErr(new PrintStream(traces, true));
        // on() is read statically, so a category left set by an earlier test would make the first
        // assertions fail.
        debug.set(Krb5Debug.OFF);
    }

    @After
    public void restore() {
        debug.set(Krb5Debug.OFF);
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    public void setCategoryPrintsTextAndHexDumpsUntilUnset() {
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.KDC);
        // An unknown category such as 99 is not kept, as the on(99) check below shows.
        debug.set(99);
        assertTrue(Krb5Debug.on());
        assertFalse(Krb5Debug.on(Krb5Debug.AS) || Krb5Debug.on(99));

        debug.out(Krb5Debug.KDC, "sent to kdc");
        debug.out(Krb5Debug.KDC, new byte[] { 0x6a, 0x02 });
        debug.out(Krb5Debug.AS, "not shown");
        debug.unset(Krb5Debug.KDC);
        debug.out(Krb5Debug.KDC, "after unset");

        String text = shown.toString();
        // Bytes are dumped as upper-case hex pairs separated by a space, so the two bytes become
        // "6A 02".
        assertTrue(text.contains("[test]") && text.contains("sent to kdc") && text.contains("6A 02"));
        assertFalse(text.contains("not shown") || text.contains("after unset"));
        assertFalse(Krb5Debug.on());
    }

    @Test
    public void exceptionsPrintForTheirCategoryOrWhenOn() {
        debug.exception(Krb5Debug.AS, new Exception("silent"));
        // Neither of these two calls reaches System.out; of the four exceptions in this test, only
        // the one logged while ALL is set is printed there.
        debug.exception(Krb5Debug.EXCEPTION, new Exception("always traced"));
        debug.set(Krb5Debug.ALL);
        debug.out(Krb5Debug.AS, new Exception("shown when all"));
        debug.unset(Krb5Debug.ALL);
        debug.out(Krb5Debug.AS, new Exception("off again"));

        assertEquals("[test]\njava.lang.Exception: shown when all\n", shown.toString());
    }
}
