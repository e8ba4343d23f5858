package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The reply of a KDC to an AS request (RFC 4120 AS-REP, [APPLICATION 11] KDC-REP). A
 * KRB-ERROR reply raises KrbException with its code and the error. The part encrypted in
 * the client's key (EncASRepPart, key usage 3) is opened with a key from a password or a
 * keytab and checked against the request; it gives the credentials.
 * <pre>
 * KDC-REP ::= SEQUENCE {
 *         pvno [0] INTEGER, msg-type [1] INTEGER, padata [2] SEQUENCE OF PA-DATA OPTIONAL,
 *         crealm [3] Realm, cname [4] PrincipalName, ticket [5] Ticket, enc-part [6] EncryptedData }
 * EncKDCRepPart ::= SEQUENCE {
 *         key [0] EncryptionKey, last-req [1] LastReq, nonce [2] UInt32,
 *         key-expiration [3] KerberosTime OPTIONAL, flags [4] TicketFlags, authtime [5] KerberosTime,
 *         starttime [6] KerberosTime OPTIONAL, endtime [7] KerberosTime, renew-till [8] KerberosTime OPTIONAL,
 *         srealm [9] Realm, sname [10] PrincipalName, caddr [11] HostAddresses OPTIONAL, ... }
 * </pre>
 */
class KrbAsRep {

    private static final int KRB_AS_REP = 11;
    private static final int KEY_USAGE_AS_REP_ENC_PART = 3;
    private static final int KRB_AP_ERR_MODIFIED = 41;
    private static final int KRB_AP_ERR_NOKEY = 45;

    private final PAData[] paData;
    private final PrincipalName cname;
    private final Ticket ticket;
    private final EncryptedData encPart;
    private Credentials creds;

    KrbAsRep(byte[] reply) throws KrbException, IOException {
        DerValue der = new DerValue(reply);
        if (der.isApplication((byte)KRBError.KRB_ERROR)) {
            KRBError error = new KRBError(der);
            throw new KrbException(error.getErrorCode(), error);
        }
        DerValue[] f = Krb5.getFields(der, KRB_AS_REP, 7, 0x7B);
        paData = PAData.parseSequence(f[2]);
        cname = new PrincipalName(f[4], new Realm(f[3]));
        ticket = new Ticket(f[5]);
        encPart = new EncryptedData(f[6]);
    }

    /** Opens the reply with the key of the password, salted as the KDC's etype info says or by default. */
    void decryptUsingPassword(char[] password, KrbAsReq asReq, PrincipalName cname) throws KrbException, IOException {
        int eType = encPart.getEType();
        decrypt(EncryptionKey.acquireSecretKey(cname, password, eType, PAData.getSaltAndParams(eType, paData)), asReq);
    }

    /** Opens the reply with the key of its encryption type that the keytab holds for cname. */
    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq asReq, PrincipalName cname) throws KrbException, IOException {
        EncryptionKey key = EncryptionKey.findKey(encPart.getEType(), Krb5Util.keysFromJavaxKeyTab(keyTab, cname));
        if (key == null)
            throw new KrbException(KRB_AP_ERR_NOKEY);
        decrypt(key, asReq);
    }

    private void decrypt(EncryptionKey key, KrbAsReq asReq) throws KrbException, IOException {
        DerValue der = new DerValue(encPart.decrypt(key, KEY_USAGE_AS_REP_ENC_PART));
        // EncASRepPart is [APPLICATION 25]; some KDCs send the EncTGSRepPart tag 26
        DerValue[] f = Krb5.getFields(der, der.isApplication((byte)26) ? 26 : 25, 13, 0x6B7);
        KDCReqBody body = asReq.getAsReq().reqBody;
        PrincipalName sname = new PrincipalName(f[10], new Realm(f[9]));
        if (f[2].getBigInteger().intValue() != body.nonce || !cname.match(body.cname) || !sname.match(body.sname))
            throw new KrbApErrException(KRB_AP_ERR_MODIFIED);
        creds = new Credentials(ticket, cname, sname, new EncryptionKey(f[0]), new TicketFlags(f[4]),
            new KerberosTime(f[5]), time(f[6]), new KerberosTime(f[7]), time(f[8]),
            f[11] == null ? null : new HostAddresses(f[11]));
    }

    private static KerberosTime time(DerValue der) throws KrbException, IOException {
        return der == null ? null : new KerberosTime(der);
    }

    PAData[] getPreAuthData() {
        return paData;
    }

    Credentials getCreds() {
        return creds;
    }

    Credential getCCreds() {
        return new Credential(creds.getClient(), creds.getServer(), creds.getSessionKey(), creds.getAuthTime(),
            creds.getStartTime(), creds.getEndTime(), creds.getRenewTill(), false, creds.getFlags(),
            creds.getClientAddresses(), null, creds.getTicket(), null);
    }
}
