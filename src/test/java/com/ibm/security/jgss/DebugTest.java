/*
 * Tests the category switches of Debug. A Debug built on an empty BitSet starts off. set and unset
 * turn single categories on and off, and out prints only for categories that are on, with byte
 * arrays shown both in hex and as characters. OPTS_ALL and OPTS_OFF act on every category at once.
 * A Debug made with no arguments has the application category on.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.After;
import org.junit.Test;

public class DebugTest {

    private final PrintStream out = System.out;

    @After
    public void restore() {
        System.setOut(out);
    }

    @Test
    public void setCategoryPrintsTextAndHexDumpsUntilUnset() {
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        Debug debug = new Debug(new BitSet());
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_WRAP);
        assertTrue(debug.on());
        assertFalse(debug.on(Debug.OPTS_CAT_MIC));

        debug.out(Debug.OPTS_CAT_WRAP, "wrapped once");
        debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x4b, 0x52, 0x42 });
        debug.out(Debug.OPTS_CAT_MIC, "not shown");
        debug.unset(Debug.OPTS_CAT_WRAP);
        debug.out(Debug.OPTS_CAT_WRAP, "after unset");

        String text = shown.toString();
        // The three bytes must appear both as the hex dump "4B 52 42" and as their characters
        // "KRB".
        assertTrue(text.contains("wrapped once") && text.contains("4B 52 42") && text.contains("KRB"));
        assertFalse(text.contains("not shown") || text.contains("after unset"));
        assertFalse(debug.on());
        assertTrue(debug.toString().startsWith(Debug.class.getName()));
    }

    @Test
    public void allAndOffCoverEveryCategory() {
        Debug debug = new Debug(new BitSet());
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        // Setting OPTS_OFF clears every category, including those turned on by OPTS_ALL.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_MIC);
        // Unsetting OPTS_ALL clears a single category that was set alone.
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        assertTrue(new Debug().on(Debug.OPTS_CAT_APPLICATION));
    }
}
