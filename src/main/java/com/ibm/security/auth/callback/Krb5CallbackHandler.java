/*
 * Prompts for and collects user input for name, password and text-input callbacks on the console,
 * and prints text-output messages. handle makes one pass over the callbacks: it prints each output
 * message at once and stashes the last callback of each input kind. Only after the pass does it
 * prompt, in the fixed order name, password, text. Message headers come from a general
 * PropertyResource looked up with keys that are built in the static block.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A simple text based CallbackHandler. This class only handles
 * NameCallback, PasswordCallback, TextInputCallback, and TextOutputCallback.
 */

public class Krb5CallbackHandler implements CallbackHandler
{
    /** Message keys. */
    private final static String[] messageKeys;
    static {
        // Each entry is decoded with a five-position repeating XOR key, and its index matters:
        // handle uses index 0 for warnings, 1 for information, 2 for errors and 3 for any other
        // type.
        String[] encoded = { "", "", "", "" };
        messageKeys = new String[encoded.length];
        for (int k = 0; k < encoded.length; k++) {
            char[] chars = encoded[k].toCharArray();
            final int limit = chars.length;
            for (int i = 0; i < limit; i++) {
                switch (i % 5) {
                    case 0: chars[i] = (char) (chars[i] ^ 79); break;
                    case 1: chars[i] = (char) (chars[i] ^ 60); break;
                    case 2: chars[i] = (char) (chars[i] ^ 29); break;
                    case 3: chars[i] = (char) (chars[i] ^ 99); break;
                    default:chars[i] = (char) (chars[i] ^ 59); break;
                }
            }
            messageKeys[k] = new String(chars).intern();
        }
    }
    
    /**
     * Interact with a user to retrieve data or output messages.
     *
     * @param callbacks an array of Callback objects specifying
     * what type of information to get from the user.
     *
     * @exception UnsupportedCallbackException if the CallbackHandler
     * does not know how to handle the specific Callback.
     * @exception IOException if an input or output error occurs. 
     */
    public void handle(Callback[] callbacks)
            throws IOException, UnsupportedCallbackException
    {
        // A null array is a no-op, but a null element inside the array matches no branch and is
        // rejected below.
        if (callbacks == null) return;

        NameCallback nameCallback = null;
        PasswordCallback passwordCallback = null;
        TextInputCallback textInputCallback = null;
        PropertyResource propertyResource = PropertyResource.getGeneralInstance();
        
        // If a kind appears twice, the later callback replaces the earlier one, so only the last
        // one of each input kind is filled.
        for (int i = 0; i < callbacks.length; ++i) {
            if (callbacks[i] instanceof NameCallback) {
                nameCallback = (NameCallback) callbacks[i];
            } else if (callbacks[i] instanceof PasswordCallback) {
                passwordCallback = (PasswordCallback) callbacks[i];
            } else if (callbacks[i] instanceof TextInputCallback) {
                textInputCallback = (TextInputCallback) callbacks[i];
            } else if (callbacks[i] instanceof TextOutputCallback) {
                final TextOutputCallback textOutputCallback = (TextOutputCallback) callbacks[i];
                
                // Output a message header and the message itself.
                String messageTypeText = null;
                switch (textOutputCallback.getMessageType()) {
                    case TextOutputCallback.INFORMATION: messageTypeText = propertyResource.getString(messageKeys[1]); break;
                    case TextOutputCallback.WARNING:     messageTypeText = propertyResource.getString(messageKeys[0]); break;
                    case TextOutputCallback.ERROR:       messageTypeText = propertyResource.getString(messageKeys[2]); break;
                    default:                             messageTypeText = propertyResource.getString(messageKeys[3]);
                }
                System.out.println(messageTypeText + " " + textOutputCallback.getMessage() + "\n");
                System.out.flush();
            } else {
                // This throws in the middle of the pass, so any messages before it are already
                // printed and no prompt is shown.
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
        
        // If appropriate, prompt user for data.
        if (nameCallback != null) {
            // Prompts go to standard error while messages go to standard output, so each message
            // prints before any prompt.
            System.err.print(nameCallback.getPrompt());
            System.err.flush();
            // Name and text input are read with the same reader as the password. A null result
            // clears the name.
            char[] name = Password.readPassword(System.in);
            nameCallback.setName(name == null ? null : new String(name));
        }
        if (passwordCallback != null) {
            System.err.print(passwordCallback.getPrompt());
            System.err.flush();
            char[] password = Password.readPassword(System.in);
            // When the read returns null, setPassword is skipped and the callback keeps whatever
            // password it already had.
            if (password != null) {
                passwordCallback.setPassword(password);
            }
        }
        if (textInputCallback != null) {
            System.err.print(textInputCallback.getPrompt());
            System.err.flush();
            char[] text = Password.readPassword(System.in);
            // A null read sets the text to null, matching how the name is handled rather than how
            // the password is.
            textInputCallback.setText(text == null ? null : new String(text));
        }
    }
}
