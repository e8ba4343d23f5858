package com.ibm.security.jgss.i18n;

/**
 * A source of localized texts looked up by key.
 */
public interface I18NResource {

    /** Returns the text of the key. */
    String getString(String key);

    /** Returns the text of the key with the arguments formatted in. */
    String getFormattedString(String key, Object[] args);
}
