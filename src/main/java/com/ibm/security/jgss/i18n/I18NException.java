/*
 * Builds exception messages from the exception texts of PropertyResource and throws them as
 * GSSException, IOException, IllegalArgumentException, IllegalStateException,
 * UnsupportedOperationException or Exception. Each short form passes null arguments to its long
 * form, so the key's text is used as it stands, and a key with no text becomes the message itself.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;
import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from the exception texts.
 */
public class I18NException {

    private I18NException() {
    }

    /**
     * Null args take the plain text; any other array, even an empty one, goes through formatting,
     * so a missing key "k" with args {3, x} gives the message "k 3 x".
     */
    private static String message(String key, Object[] args) {
        PropertyResource texts = PropertyResource.getExceptionInstance();
        return args == null ? texts.getString(key) : texts.getFormattedString(key, args);
    }

    /**
     * Always throws, so the declared void return never happens.
     */
    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] args) throws IOException {
        throw new IOException(message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwIllegalStateException(String key) {
        throwIllegalStateException(key, null);
    }

    public static void throwIllegalStateException(String key, Object[] args) {
        throw new IllegalStateException(message(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }

    public static void throwException(String key, Object[] args) throws Exception {
        throw new Exception(message(key, args));
    }
}
