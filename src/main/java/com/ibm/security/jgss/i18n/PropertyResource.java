/*
 * Loads the texts of one resource file once and serves them by key, formatting the messages that
 * take arguments; the two shared instances are created lazily on first request.
 */
package com.ibm.security.jgss.i18n;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Texts read from a properties resource beside this class; a key with no text stands for itself.
 */
public class PropertyResource implements I18NResource {

    /**
     * Each is created under the class lock on its first request and then shared;
     * general.properties and exception.properties are looked up relative to this class's package.
     */
    private static PropertyResource generalInstance;
    private static PropertyResource exceptionInstance;
    private final Properties texts = new Properties();

    private PropertyResource(String name) {
        try (InputStream in = PropertyResource.class.getResourceAsStream(name)) {
            // A missing resource leaves the texts empty rather than failing, so every lookup falls
            // back to the key.
            if (in != null) {
                texts.load(in);
            }
        } catch (java.io.IOException e) {
            // no texts: keys stand for themselves
        }
    }

    public static synchronized PropertyResource getGeneralInstance() {
        if (generalInstance == null) {
            generalInstance = new PropertyResource("general.properties");
        }
        return generalInstance;
    }

    public static synchronized PropertyResource getExceptionInstance() {
        if (exceptionInstance == null) {
            exceptionInstance = new PropertyResource("exception.properties");
        }
        return exceptionInstance;
    }

    public String getString(String key) {
        return texts.getProperty(key, key);
    }

    public String getFormattedString(String key, Object[] args) {
        String text = texts.getProperty(key);
        if (text != null) {
            return MessageFormat.format(text, args);
        }
        // Without a text the key is kept and each argument follows it after a space, so key "x"
        // with {1, 2} gives "x 1 2".
        StringBuilder sb = new StringBuilder(key);
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        return sb.toString();
    }
}
