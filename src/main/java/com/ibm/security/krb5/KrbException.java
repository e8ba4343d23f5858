/*
 * Kerberos exception that carries a numeric return code, a text message, a class label used when
 * printing, and optionally the KRBError the KDC sent. The message comes from one of four sources:
 * a caller-given I18NResource, the exception PropertyResource (formatted when args are given), a
 * lookup by return code, or literal text. Protected constructors let callers replace the class
 * label. Equality and hashing consider only the return code and the KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception
{
    private static final long serialVersionUID = 2128533996461728859L;
    /**
     * Stays 0 for the constructors that do not take a code.
     */
    private int returnCode;
    /**
     * Overrides the Throwable message: getMessage returns this field, which may be null.
     */
    private String message;
    private KRBError krbError;
    /**
     * Label placed in toString output. Each constructor assigns its own entry from the strings
     * table, and protected constructors may replace it with a non-null argument.
     */
    private String className;
    private static final String[] strings;
    
    /**
     * The message is left null if either key or i18nResource is null. Args decide between a
     * formatted and a plain lookup.
     */
    public KrbException(final String key, final Object[] args, final I18NResource i18nResource) {
        krbError = null;
        className = KrbException.strings[1];
        if (key != null && i18nResource != null) {
            if (args != null) {
                message = i18nResource.getFormattedString(key, args);
            }
            else {
                message = i18nResource.getString(key);
            }
        }
    }
    
    public KrbException(final int returnCode, final String key, final Object[] args, final I18NResource i18nResource) {
        this(key, args, i18nResource);
        this.returnCode = returnCode;
    }
    
    /**
     * Like the I18NResource form, but resolves the key against the shared exception
     * PropertyResource.
     */
    public KrbException(final String key, final Object[] args) {
        krbError = null;
        className = KrbException.strings[3];
        if (key != null) {
            final PropertyResource exceptionInstance = PropertyResource.getExceptionInstance();
            if (args != null) {
                message = exceptionInstance.getFormattedString(key, args);
            }
            else {
                message = exceptionInstance.getString(key);
            }
        }
    }
    
    /**
     * The message comes from errorMessage, so it is null when the code has no registered message
     * key.
     */
    public KrbException(final int returnCode) {
        krbError = null;
        className = KrbException.strings[5];
        this.returnCode = returnCode;
        message = errorMessage(returnCode);
    }
    
    /**
     * The only public constructor that keeps a KRBError, which callers read through getError, for
     * example to get the PA data from a KDC rejection.
     */
    public KrbException(final int returnCode, final KRBError error) {
        krbError = null;
        className = KrbException.strings[4];
        this.returnCode = returnCode;
        message = errorMessage(returnCode);
        krbError = error;
    }
    
    public KrbException(final int returnCode, final String key, final Object[] args) {
        this(key, args);
        this.returnCode = returnCode;
    }
    
    /**
     * With literal true, message is used as the text itself. Otherwise it is treated as a key into
     * the exception resource.
     */
    public KrbException(final int returnCode, final String message, final boolean literal) {
        krbError = null;
        className = KrbException.strings[8];
        if (literal) {
            this.message = message;
        }
        else {
            this.message = PropertyResource.getExceptionInstance().getString(message);
        }
        this.returnCode = returnCode;
    }
    
    public KrbException(final String message, final boolean literal) {
        krbError = null;
        className = KrbException.strings[0];
        if (literal) {
            this.message = message;
        }
        else {
            this.message = PropertyResource.getExceptionInstance().getString(message);
        }
    }
    
    /**
     * Appends a space and detail to the message looked up for the code. If no message exists for
     * the code, StringBuffer appends the text "null" before the space.
     */
    protected KrbException(final String className, final int returnCode, final String detail) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(message);
        sb.append(" ");
        sb.append(detail);
        message = sb.toString();
        this.returnCode = returnCode;
    }
    
    protected KrbException(final String className, final int returnCode) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
    }
    
    protected KrbException(final String className, final int returnCode, final String key, final Object[] args) {
        this(returnCode, key, args);
        if (className != null) {
            this.className = className;
        }
    }
    
    protected KrbException(final String className, final String key, final Object[] args) {
        this(key, args);
        if (className != null) {
            this.className = className;
        }
    }
    
    /**
     * The cause is recorded but message stays null, so getMessage returns null rather than the
     * cause's message.
     */
    public KrbException(final Throwable t) {
        super(t);
        krbError = null;
        className = KrbException.strings[2];
    }
    
    protected KrbException(final String className, final String message, final boolean literal) {
        this(message, literal);
        if (className != null) {
            this.className = className;
        }
    }
    
    public int returnCode() {
        return returnCode;
    }
    
    /**
     * Looked up again from returnCode every call, so it can differ from getMessage when a
     * constructor set a custom message.
     */
    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }
    
    /**
     * Maps the code to a key through Krb5, then to text through the exception resource, and
     * returns null when Krb5 has no key for the code.
     */
    public static String errorMessage(final int returnCode) {
        final PropertyResource exceptionInstance = PropertyResource.getExceptionInstance();
        final String errorMessageKey = Krb5.getErrorMessageKey(returnCode);
        if (errorMessageKey != null) {
            return exceptionInstance.getString(errorMessageKey);
        }
        return null;
    }
    
    @Override
    public String toString() {
        final PropertyResource generalInstance = PropertyResource.getGeneralInstance();
        // Chooses between two general-resource formats: one with class label, code and message,
        // and one without the message.
        if (message != null) {
            return generalInstance.getFormattedString(KrbException.strings[7], new Object[] { className, returnCode, message });
        }
        return generalInstance.getFormattedString(KrbException.strings[6], new Object[] { className, returnCode });
    }
    
    @Override
    public String getMessage() {
        return message;
    }
    
    public KRBError getError() {
        return krbError;
    }
    
    @Override
    public int hashCode() {
        // Starts from 37 * 17 = 629 plus the code; with code 24 and no KRBError the hash is 653.
        // Message and class label are left out, matching equals.
        int n = 37 * 17 + returnCode;
        if (krbError != null) {
            n = 37 * n + krbError.hashCode();
        }
        return n;
    }
    
    @Override
    public boolean equals(final Object o) {
        // Two exceptions are equal when their codes match and their KRBErrors are both null or
        // equal. Message and class label do not count.
        return this == o || (o instanceof KrbException && returnCode == ((KrbException)o).returnCode && ((krbError == null) ? (((KrbException)o).krbError == null) : krbError.equals(((KrbException)o).krbError)));
    }
    
    // Decodes the string table
    static {
        // Same scheme as the string table in KrbAsReqBuilder, but with 9 slots: the default branch
        // fills slot 0, and each case k fills slot k + 1 up to case 7.
        final String[] table = new String[9];
        int index = 0;
        String encoded = "";
        int step = -1;
    outer:
        while (true) {
            final int current = step;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            int pos = 0;
            int mode;
            if (length == 1) {
                mode = 0;
            }
            else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    int at = pos;
                    while (true) {
                        final char c = chars[at];
                        int key;
                        // Each character is XORed with one of five key values, chosen by its
                        // position modulo 5.
                        switch (pos % 5) {
                            case 0: {
                                key = 104;
                                break;
                            }
                            case 1: {
                                key = 76;
                                break;
                            }
                            case 2: {
                                key = 58;
                                break;
                            }
                            case 3: {
                                key = 91;
                                break;
                            }
                            default: {
                                key = 83;
                                break;
                            }
                        }
                        chars[at] = (char)(c ^ key);
                        ++pos;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    mode = 1;
                    continue;
                }
                if (length <= pos) {
                    final String decoded = new String(chars).intern();
                    switch (current) {
                        case 0: {
                            table[index] = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        }
                        case 1: {
                            table[index] = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        }
                        case 2: {
                            table[index] = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        }
                        case 3: {
                            table[index] = decoded;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        }
                        case 4: {
                            table[index] = decoded;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        }
                        case 5: {
                            table[index] = decoded;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        }
                        case 6: {
                            table[index] = decoded;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        }
                        case 7: {
                            table[index] = decoded;
                            // Published only after slot 8 is filled, so constructors that read
                            // strings see a complete table.
                            strings = table;
                            break outer;
                        }
                        default: {
                            table[index] = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                        }
                    }
                }
                mode = 0;
            }
        }
    }
}
