/*
 * Builds one interned string at class initialization by XOR-ing each character of a literal with a
 * key that repeats every five positions, and exposes it through the package-visible field text.
 */
package com.ibm.security;

/**
 * Holds a text constant decoded at class initialization.
 */

public class TextConstants {
    
    /** Text constant. */
    static final transient String text;
    static {
        char[] chars = "".toCharArray();
        final int limit = chars.length;
        for (int i=0; i<limit; i++) {
            // The key position is i % 5, so for example characters 0, 5 and 10 share the first key
            // value.
            switch(i % 5) {
                case 0: chars[i] = (char) (chars[i] ^ 30); break;
                case 1: chars[i] = (char) (chars[i] ^ 109); break;
                case 2: chars[i] = (char) (chars[i] ^ 36); break;
                case 3: chars[i] = (char) (chars[i] ^ 96); break;
                default:chars[i] = (char) (chars[i] ^ 64); break;
            }
        }
        text = new String(chars).intern();
    };
}
