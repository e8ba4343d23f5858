/*
 * Provides category-based debug logging whose switches live in one static BitSet shared by every
 * instance and thread. The static initializer builds its string tables, reads a configuration
 * value through a privileged action, turns its tokens into flags in parseConfig, then builds the
 * text that toString returns. Each instance adds a tag and a hex dump encoder. Its out and
 * exception methods print to System.out only when on(category) allows it. A failure while printing
 * replaces the flag set with an empty one, which turns all output off.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    /**
     * ALL and OFF are control values that are never printed as categories; 3 to 13 are output
     * categories, and LAST is the upper bound that isValidFlag checks.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    
    private static final String[] strings;
    /**
     * Fourteen bits give indexes 0 to 13, one for each constant up to LAST.
     */
    private static final int FLAG_COUNT = 14;
    /**
     * Several methods swap in a new BitSet instead of clearing this one, so a reader sees either
     * the old set or the new one.
     */
    private static BitSet flags = new BitSet(FLAG_COUNT);
    private static String configValue = null;
    private static String helpText = null ;
    private static String description;
    private static final String[] flagNames;

    private HexDumpEncoder hexEncoder;
    private String tag;

    static {
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each entry is passed through xorToChars and then charsToString, and the results are read
        // by fixed index when messages are built and tokens are matched.
        String[] decodedStrings = new String[encodedStrings.length];
        for (int i = 0; i < encodedStrings.length; i++) {
            decodedStrings[i] = charsToString(xorToChars(encodedStrings[i]));
        }
        strings = decodedStrings;

        String[] encodedNames = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        // flagNames is indexed directly by category number, so its 14 entries line up with bits 0
        // to 13.
        String[] decodedNames = new String[encodedNames.length];
        for (int i = 0; i < encodedNames.length; i++) {
            decodedNames[i] = charsToString(xorToChars(encodedNames[i]));
        }
        flagNames = decodedNames;

        String decodedHelp = charsToString(xorToChars(""));
        try {
            helpText = decodedHelp;
            // doPrivileged runs the read with this class's own permissions rather than those of
            // its callers.
            configValue = (String) AccessController.doPrivileged(new DebugPropertyAction());
            // The flags must be parsed before updateDescription runs, because the description is
            // built from them.
            parseConfig();
            updateDescription();
        } catch (Exception ex) {
            // If startup fails, the KDC category is switched on as a fallback and the
            // configuration value is dropped.
            System.err.println(charsToString(xorToChars("")) + ex.toString());
            flags.set(KDC);
            configValue = null;
        }
    }

    public Krb5Debug(){
        this(null);
    }

    /**
     * A null tag becomes an empty string, so the tag can always be joined into output lines.
     */
    public Krb5Debug(String tag) {
        this.hexEncoder = new HexDumpEncoder();

        if (tag != null) {
            this.tag = tag;
        } else {
            this.tag = "";
        }
    }

    public void out(int category, String message) {
        String threadName = Thread.currentThread().getName();

        // ALL and OFF are switches rather than categories, so messages sent under them are
        // dropped.
        if ((category == ALL) || (category == OFF)) {
            return;
        }

        try {
            if (on(category)) {
                String s;
                if (this.tag != null)
                    s = flagNames[category] + this.tag + " " + (this.tag.indexOf(threadName) > 0 ? "" : threadName) + " " + message;
                else {
                    s = flagNames[category] + " " + (this.tag.indexOf(threadName) > 0 ? "" : threadName) + " " + message;
                }
                System.out.println(s);
                System.out.flush();
            }
        } catch (Exception e) {
            // Any failure while printing prints a notice, empties the flag set and refreshes the
            // description, which silences every later call.
            System.out.println(strings[36] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void out(int category, byte[] bytes) {
        String threadName = Thread.currentThread().getName();

        if ((category == ALL) || (category == OFF)) {
            return;
        }

        try {
            if (on(category)) {
                String line;
                // With a null array, a header with a fixed suffix is printed instead of a hex
                // dump.
                if (bytes == null) {
                    if (this.tag != null)
                        line = flagNames[category] + this.tag + strings[37];
                    else
                        line = flagNames[category] + strings[38];
                }
                else {
                    // encodeBuffer renders the bytes as a multi-line hex dump that follows the
                    // header on the same printed line.
                    String s = this.hexEncoder.encodeBuffer(bytes);
                    if (this.tag != null)
                        line = flagNames[category] + this.tag + " " + (this.tag.indexOf(threadName) > 0 ? "" : threadName) + " " + s;
                    else {
                        line = flagNames[category] + " " + (this.tag.indexOf(threadName) > 0 ? "" : threadName) + " " + s;
                    }
                }
                System.out.println(line);
                System.out.flush();
            }
        } catch (Throwable e) {
            // This catches Throwable, so even an Error turns logging off, and no notice is
            // printed.
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * The label and the bytes each pass their own on check, so both are printed only if the flags
     * stay the same between the two calls.
     */
    void outBytesLabeled(int category, byte[] bytes, String label)
    {
        out(category, label);
        out(category, bytes);
    }

    public static boolean on() {
        // The OFF bit is not checked here, so after parseConfig sets only OFF for a null
        // configuration, this returns false.
        return (flags.get(ALL)) || (flags.get(KDC)) || (flags.get(CCACHE)) || (flags.get(CONFIG)) || (flags.get(EXCEPTION)) || (flags.get(CRYPTO)) || (flags.get(AS)) || (flags.get(TGS)) || (flags.get(KTAB)) || (flags.get(RCACHE)) || (flags.get(UTIL)) || (flags.get(TOOL));
    }

    public static boolean on(int category) {
        // The ALL bit enables every category; for example, with only bit 9 set, on(9) is true and
        // on(4) is false.
        return (flags.get(category)) || (flags.get(ALL));
    }

    public void set(int category) {
        // Locking on the class serializes changes made through any instance. OFF replaces the
        // whole set, and values outside 1 to 13 are ignored.
        synchronized (Krb5Debug.class) {
            if (category == OFF) {
                flags = new BitSet(FLAG_COUNT);
            }
            else if (isValidFlag(category)) {
                flags.set(category);
            }
        }
    }

    private boolean isValidFlag(int category)
    {
        return (category >= ALL) && (category <= LAST);
    }

    public void unset(int category) {
        // Unsetting OFF does nothing, while unsetting ALL clears every category and not just the
        // ALL bit.
        if (category == OFF)
            return;
        synchronized (Krb5Debug.class) {
            if (category == ALL) {
                flags = new BitSet(FLAG_COUNT);
            }
            else if (isValidFlag(category))
                flags.clear(category);
        }
    }

    @Override
    public String toString()
    {
        // Returns the text built by the most recent updateDescription call.
        return description;
    }

    private static synchronized void updateDescription()
    {
        String prefix = strings[10];

        // ALL takes precedence over the individual categories; with no category set, the
        // description uses the off text.
        if (flags.get(ALL))
            description = (prefix + strings[8]);
        else if (!(on()))
            description = (prefix + strings[11]);
        else {
            StringBuffer buffer = new StringBuffer(prefix);
            if (flags.get(KDC))
                buffer.append(strings[5]);
            if (flags.get(CONFIG))
                buffer.append(strings[2]);
            if (flags.get(EXCEPTION))
                buffer.append(strings[12]);
            if (flags.get(CCACHE))
                buffer.append(strings[15]);
            if (flags.get(AS))
                buffer.append(strings[9]);
            if (flags.get(TGS))
                buffer.append(strings[13]);
            if (flags.get(CRYPTO))
                buffer.append(strings[4]);
            if (flags.get(KTAB))
                buffer.append(strings[6]);
            if (flags.get(RCACHE))
                buffer.append(strings[3]);
            if (flags.get(UTIL))
                buffer.append(strings[7]);
            if (flags.get(TOOL)) {
                buffer.append(strings[14]);
            }
            // A trailing space left by the last appended fragment is turned into the closing
            // bracket.
            int i = buffer.length() - 1;
            if (buffer.charAt(i) == ' ')
                buffer.setCharAt(i, ']');
            else {
                buffer.append("");
            }
            description = buffer.toString();
        }
    }

    public void out(int category, Exception exception) {
        if (exception == null) {
            return;
        }
        try
        {
            // The EXCEPTION category prints even when its flag is clear, and other categories
            // print only if on(category) allows it.
            if ((category == EXCEPTION) || (on(category))) {
                System.out.println(exception.toString());
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(strings[0] + e.toString());

            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void exception(int category, Exception exception) {
        if (exception == null) {
            return;
        }
        try
        {
            if ((category == EXCEPTION) || (on(category))) {
                String line;
                if (this.tag != null)
                    line = flagNames[category] + this.tag;
                else {
                    line = flagNames[category];
                }
                System.out.println(line);
                // printStackTrace writes to System.err, so the header and the trace can end up on
                // different streams.
                exception.printStackTrace();
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(strings[1] + e.toString());

            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Tokens are matched case-insensitively against entries of the strings table, and each
     * recognized token sets the bit for its category.
     */
    private static void parseConfig()
    {
        if (configValue == null) {
            flags.set(OFF);
            return;
        }
        // The delimiter set comes from strings[17], and empty runs between delimiters yield no
        // tokens.
        StringTokenizer tokenizer = new StringTokenizer(configValue, strings[17]);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // This token discards any bits set by earlier tokens and stops parsing, so the
            // empty-set check below then switches KDC on.
            if (token.equalsIgnoreCase(strings[25])) {
                flags = new BitSet(FLAG_COUNT);
                break;
            }
            // This token sets ALL and ignores every token after it; bits set by earlier tokens are
            // kept.
            if (token.equalsIgnoreCase(strings[35])) {
                flags.set(ALL);
                break;
            }
            if (token.equalsIgnoreCase(strings[21]))
                flags.set(KDC);
            else if (token.equalsIgnoreCase(strings[29]))
                flags.set(CCACHE);
            else if (token.equalsIgnoreCase(strings[30]))
                flags.set(AS);
            else if (token.equalsIgnoreCase(strings[33]))
                flags.set(TGS);
            else if (token.equalsIgnoreCase(strings[32]))
                flags.set(CRYPTO);
            else if ((token.equalsIgnoreCase(strings[22])) || (token.equalsIgnoreCase(strings[23])))
                flags.set(CONFIG);
            else if (token.equalsIgnoreCase(strings[20]))
                flags.set(KTAB);
            else if ((token.equalsIgnoreCase(strings[16])) || (token.equalsIgnoreCase(strings[27])))
                flags.set(EXCEPTION);
            else if (token.equalsIgnoreCase(strings[28]))
                flags.set(RCACHE);
            else if (token.equalsIgnoreCase(strings[31]))
                flags.set(UTIL);
            else if ((token.equalsIgnoreCase(strings[34])) || (token.equalsIgnoreCase(strings[24])))
                flags.set(TOOL);
            else if ((token.equalsIgnoreCase(strings[26])) || (token.equalsIgnoreCase(strings[18])) || (token.equalsIgnoreCase("")) || (token.equalsIgnoreCase(strings[19]))) {
                // A help token prints the help text and ends the JVM with status 0, before the
                // description is built.
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        }
        // A configuration with no recognized token falls back to the KDC category.
        if (flags.isEmpty())
            flags.set(KDC);
    }

    // First decoding step: strings shorter than two characters get their first char XORed.
    private static char[] xorToChars(String s){
        int xorByte= 0x17;
        char[] cArray= s.toCharArray();

        int length;
        do {
            length = cArray.length;
            // The loop body runs once, and any array whose length is not exactly one, including an
            // empty one, is returned unchanged.
            if (length != 1) {
                return cArray;
            }
        } while (length == 0);
        cArray[0]^=xorByte;
        return cArray;
    }

    // Second decoding step: XOR every char with a repeating five-value key.
    private static String charsToString(char[] paramArrayOfChar)
    {
        // The key index is k mod 5, so the sixth character uses 57 again.
        int[] arrayOfInt = { 57, 63, 21, 84, 23 };

        int k = 0;
        // The guard skips the loop for an empty array, which would otherwise index element 0.
        if (paramArrayOfChar.length > 0) do {
            paramArrayOfChar[k] = (char)(paramArrayOfChar[k] ^ arrayOfInt[k % arrayOfInt.length]);
            k++;
        } while (k < paramArrayOfChar.length);
        // Interning means equal results share one String instance.
        return new String(paramArrayOfChar).intern();
    }
}
