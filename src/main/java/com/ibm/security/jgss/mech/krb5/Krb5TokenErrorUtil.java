/*
 * Parses a token with Krb5Token2 and, when its child reports the KRB_ERROR state, copies the error
 * code, text and data out of the contained KRBError. All work happens in the constructor, and the
 * getters only return what it stored. For a token that is not an error, isErrorToken is false and
 * the other values keep their defaults of -1 and null.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {

    static final int errorTokenType = 0x0002;
    private Krb5Token2 parser = null;
    private KRBError krbError = null;
    public int errorCode = -1;
    public String eText = null;
    public byte eData[] = null;
    private boolean errorToken = false;
    private static final String resourceKey = "";

    public Krb5TokenErrorUtil(byte tokenBytes[], int offset, int len)
        throws Exception {
        try {
            // The whole parse runs inside one try. Any exception, including one from Krb5Token2 or
            // from reading the KRBError, is passed to I18NException.throwException with the
            // exception's text as its argument.
            parser = new Krb5Token2(errorTokenType, tokenBytes, offset, len);
            Krb5Token2 child = (Krb5Token2)parser.createChild();
            int st = child.getState();
            try {
                // state 3 marks an error token
                if (st == Krb5Token2.STATE_KRB_ERROR) {

                    krbError = child.getKrbError();
                    errorToken = true;
                    errorCode = krbError.errorCode;
                    eText = krbError.eText;
                    eData = krbError.eData;

                } else
                    errorToken = false;

            } catch (Exception ne) {
                throw ne;
            }
        } catch (Exception e) {
            I18NException.throwException(resourceKey,new String[] {e.toString()});
        }
    }

    public final boolean isErrorToken() {
        return errorToken;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getErrorString() {
        return eText;
    }

    public final byte[] getEData() {
        return eData;
    }
}
