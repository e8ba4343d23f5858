/*
 * Builds and sends one Kerberos AS request for a single client principal, using either a password
 * or a keytab as its key source. While the state is INIT the caller may set options, target and
 * addresses. action() then sends the request through KdcComm and retries once with a
 * pre-authentication key if the KDC rejects it with code 24 or 25. It then decrypts the reply and
 * merges the reply's PA data into preAuthData, leaving the state REQ_OK so getCreds, getCCreds and
 * getKeys(true) can read results. destroy() zeroes the password copy and moves the state to
 * DESTROYED, after which every state check fails.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAData.SaltAndParams;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.CryptoType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder {
    private KDCOptions options;
    private PrincipalName clientName;
    private PrincipalName serverName;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    /**
     * Private copy of the caller's password. The password constructor sets it and leaves keyTab
     * null; the keytab constructor does the opposite, so code below branches on which one is
     * non-null.
     */
    private final char[] password;
    private final KeyTab keyTab;
    /**
     * Starts null and is set from the KDC error's PA data on a retry, then extended with the
     * reply's PA data in handlePreAuth; getKeys reads salts and parameters from it.
     */
    private PAData[] preAuthData;
    int[] etypes;
    private KrbAsReq asReq;
    private KrbAsRep asRep;
    
    private static Krb5Debug debug;
    
    /**
     * Lifecycle marker checked by every public method: INIT while configuring, REQ_OK once
     * action() has started, DESTROYED after destroy().
     */
    private RequestState state;
    
    private enum RequestState { INIT, REQ_OK, DESTROYED }
    
    private static final String[] strings;
    
    /**
     * Shared by both constructors so each builder starts in INIT before any setter or action() can
     * pass checkState.
     */
    private void initClient(PrincipalName clientName) throws KrbException {
        this.clientName = clientName;
        this.state = RequestState.INIT;
    }
    
    public KrbAsReqBuilder(PrincipalName userPrincipal, KeyTab keyTab) throws KrbException {
        this.initClient(userPrincipal);
        this.keyTab = keyTab;
        this.password = null;
    }
    
    /**
     * The array is cloned, so the caller may wipe its own array; destroy() zeroes only this copy.
     */
    public KrbAsReqBuilder(PrincipalName userPrincipal, char[] password) throws KrbException {
        this.initClient(userPrincipal);
        this.password = password.clone();
        this.keyTab = null;
    }
    
    /**
     * Derives one key per default etype from the password. requestSent picks the state that must
     * hold: true needs REQ_OK, false needs INIT. On the first pass each etype with salt data in
     * preAuthData gets a key built from that data. The second pass fills the rest with a single
     * shared salt. Example: for etypes [a, b, c] where only b has salt data, keys[1] uses b's
     * parameters, and keys[0] and keys[2] are derived with b's salt.
     */
    public EncryptionKey[] getKeys(final boolean requestSent) throws KrbException {
        checkState(requestSent ? RequestState.REQ_OK : RequestState.INIT, KrbAsReqBuilder.strings[2]);
        if (this.password != null) {
            final int[] eTypes = CryptoType.getDefaultETypes(KrbAsReqBuilder.strings[4]);
            final EncryptionKey[] keys = new EncryptionKey[eTypes.length];
            String salt = null;
            try {
                for (int i = 0; i < eTypes.length; i++) {
                    final SaltAndParams sp = PAData.getSaltAndParams(eTypes[i], this.preAuthData);
                    if (sp == null) {
                        continue;
                    }
                    // Etype 23 never supplies the shared salt. Among the others, the last etype
                    // with a non-null salt wins.
                    if (eTypes[i] != 23 && sp.salt != null) {
                        salt = sp.salt;
                    }
                    keys[i] = EncryptionKey.acquireSecretKey(this.clientName, this.password, eTypes[i], sp);
                }
                // With no salt from the KDC data, the principal's own default salt is used for
                // every remaining key.
                if (salt == null) {
                    salt = this.clientName.getSalt();
                }
                // Fill in the keys for which the KDC sent no salt information
                for (int i = 0; i < eTypes.length; ++i) {
                    if (keys[i] == null) {
                        keys[i] = EncryptionKey.acquireSecretKey(this.password, salt, eTypes[i], null);
                    }
                }
                return keys;
            }
            catch (IOException exc) {
                final KrbException ke = new KrbException(909);
                ke.initCause(exc);
                throw ke;
            }
        }
        // A keytab-based builder reaches here: keys are only derived for the password case.
        I18NException.throwIllegalStateException(KrbAsReqBuilder.strings[3]);
        return null;
    }
    
    public void setOptions(final KDCOptions options) {
        checkState(RequestState.INIT, KrbAsReqBuilder.strings[5]);
        this.options = options;
    }
    
    public void setTarget(final PrincipalName target) {
        checkState(RequestState.INIT, KrbAsReqBuilder.strings[1]);
        this.serverName = target;
    }
    
    public void setAddresses(final HostAddresses addresses) {
        checkState(RequestState.INIT, KrbAsReqBuilder.strings[11]);
        this.addresses = addresses;
    }
    
    /**
     * Lists the etypes the client offers. For a password these come from the default
     * configuration. For a keytab they come from the keys the keytab holds for the client. pa is
     * null on the first attempt and carries the pre-authentication key on the retry.
     */
    private KrbAsReq buildRequest(final EncryptionKey pa) throws KrbException, IOException {
        int[] eTypes = null;
        if (this.password != null) {
            eTypes = CryptoType.getDefaultETypes(KrbAsReqBuilder.strings[12]);
        }
        else {
            final EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.clientName);
            eTypes = CryptoType.getETypesForKeys(KrbAsReqBuilder.strings[13], keys);
            // The keytab keys are only needed to read their etypes, so each one is destroyed
            // before the request is built.
            for (final EncryptionKey k : keys) {
                k.destroy();
            }
        }
        return new KrbAsReq(pa, this.options, this.clientName, this.serverName, this.startTime, this.endTime, this.renewTill, eTypes, this.addresses);
    }
    
    /**
     * Must run after sendRequest has set asReq and asRep, because decryption checks the reply
     * against the request that produced it.
     */
    private KrbAsReqBuilder handlePreAuth() throws KrbException, Asn1Exception, IOException {
        if (this.keyTab != null) {
            this.asRep.decryptUsingKeyTab(this.keyTab, this.asReq, this.clientName);
        }
        else {
            this.asRep.decryptUsingPassword(this.password, this.asReq, this.clientName);
        }
        if (this.asRep.getPreAuthData() != null) {
            // Appends rather than replaces when data already exists. Example: 2 stored entries and
            // 3 in the reply give a 5-slot array, with the reply copied in at position 2.
            if (this.preAuthData != null && this.preAuthData.length != 0) {
                final int pos = this.preAuthData.length;
                final int len = this.asRep.getPreAuthData().length;
                if (len > 0) {
                    this.preAuthData = Arrays.copyOf(this.preAuthData, this.preAuthData.length + len);
                    System.arraycopy(this.asRep.getPreAuthData(), 0, this.preAuthData, pos, len);
                }
            }
            else {
                this.preAuthData = this.asRep.getPreAuthData();
            }
        }
        return this;
    }
    
    /**
     * Loops at most twice. The first attempt goes without pre-authentication. If the KDC answers
     * with code 24 or 25, a key is chosen from the error's PA data and the request is rebuilt and
     * sent once more. Any other failure, or a second failure, propagates to the caller.
     */
    private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
        boolean retried = false;
        EncryptionKey pa = null;
        final KdcComm comm = new KdcComm(this.clientName.getRealmAsString());
        while (true) {
            try {
                this.asReq = this.buildRequest(pa);
                final byte[] response = comm.send(this.asReq.encode());
                this.asRep = new KrbAsRep(response);
            }
            catch (KrbException ke) {
                // retried guarantees a single retry, so a KDC that keeps rejecting the request
                // cannot cause an endless loop.
                if (retried || (ke.returnCode() != 24 && ke.returnCode() != 25)) {
                    throw ke;
                }
                KrbAsReqBuilder.debug.out(Krb5Debug.AS, KrbAsReqBuilder.strings[8]);
                retried = true;
                final KRBError error = ke.getError();
                // The etype is taken from the error's PA data, falling back to the first default
                // etype when the PA data names none.
                final int eType = PAData.getPreferredEType(error.getPA(), CryptoType.getDefaultETypes(KrbAsReqBuilder.strings[9])[0]);
                if (this.password == null) {
                    final EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.clientName);
                    pa = EncryptionKey.findKey(eType, keys);
                    // The matching key is cloned because the loop below destroys every key read
                    // from the keytab. If the keytab has no key of that etype, pa stays null and
                    // the retry is sent without pre-authentication.
                    if (pa != null) {
                        pa = (EncryptionKey) pa.clone();
                    }
                    for (final EncryptionKey k : keys) {
                        k.destroy();
                    }
                }
                else {
                    pa = EncryptionKey.acquireSecretKey(this.clientName, this.password, eType, PAData.getSaltAndParams(eType, error.getPA()));
                }
                // Stored so getKeys can later find the salt and parameters the KDC announced.
                this.preAuthData = error.getPA();
                continue;
            }
            break;
        }
        return this;
    }
    
    /**
     * The state moves to REQ_OK before anything is sent. A failed exchange therefore still leaves
     * the builder out of INIT, so action() and the setters cannot be called on it again.
     */
    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
        checkState(RequestState.INIT, KrbAsReqBuilder.strings[6]);
        this.state = RequestState.REQ_OK;
        return this.sendRequest().handlePreAuth();
    }
    
    public Credentials getCreds() throws Exception {
        checkState(RequestState.REQ_OK, KrbAsReqBuilder.strings[0]);
        return this.asRep.getCreds();
    }
    
    public Credential getCCreds() {
        checkState(RequestState.REQ_OK, KrbAsReqBuilder.strings[7]);
        return this.asRep.getCCreds();
    }
    
    /**
     * Moving to DESTROYED makes every later checkState call fail, because no method accepts that
     * state.
     */
    public void destroy() {
        this.state = RequestState.DESTROYED;
        if (this.password != null) {
            Arrays.fill(this.password, '\0');
        }
    }
    
    /**
     * Demands an exact state match, not a minimum: getKeys(false) fails once action() has run, and
     * getCreds fails before it.
     */
    private void checkState(final RequestState minimum, final String requested) {
        if (this.state != minimum) {
            I18NException.throwIllegalStateException(requested, new String[] { minimum + KrbAsReqBuilder.strings[10] });
        }
    }
    
    // Decodes the string table and sets up the debug output
    static {
        // Fills a 16-entry table one entry per pass of the outer loop, then publishes it to
        // strings.
        final String[] table = new String[16];
        int index = 0;
        String encoded = "";
        int step = -1;
    outer:
        while (true) {
            // step selects which switch branch stores this pass's result. It starts at -1, so the
            // default branch fills slot 0 first. Each case k then fills slot k + 1, up to case 14,
            // which fills slot 15.
            final int current = step;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            int pos = 0;
            int mode;
            // A single-character value starts in mode 0 and is transformed at once. Any other
            // length starts in mode 1, which checks whether all characters are done before
            // transforming the next.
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
                        // position modulo 5, and only one character is processed per pass before
                        // control returns to mode 1.
                        switch (pos % 5) {
                            case 0: {
                                key = 123;
                                break;
                            }
                            case 1: {
                                key = 20;
                                break;
                            }
                            case 2: {
                                key = 120;
                                break;
                            }
                            case 3: {
                                key = 16;
                                break;
                            }
                            default: {
                                key = 74;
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
                // pos reaches length once every character has been transformed, and the result is
                // interned and stored.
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
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        }
                        case 8: {
                            table[index] = decoded;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        }
                        case 9: {
                            table[index] = decoded;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        }
                        case 10: {
                            table[index] = decoded;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        }
                        case 11: {
                            table[index] = decoded;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        }
                        case 12: {
                            table[index] = decoded;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        }
                        case 13: {
                            table[index] = decoded;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        }
                        case 14: {
                            table[index] = decoded;
                            // The table is published before the debug channel is created, because
                            // the channel name is built from entries 14 and 15 with the current
                            // thread's name between them.
                            strings = table;
                            debug = new Krb5Debug(KrbAsReqBuilder.strings[14] + Thread.currentThread().getName()
                                    + KrbAsReqBuilder.strings[15]);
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
