/*
 * Bundles a ticket with what the client learned about it from a KDC reply: the session key, both
 * principals, the flags, four times and the client addresses. Everything is set once in the
 * constructor and read back through getters that return the stored references without copying.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * Kerberos credentials: a ticket and what the client knows of it (its session key,
 * principals, flags, times and addresses).
 */
public class Credentials {

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final TicketFlags flags;
    private final KerberosTime authTime;
    /**
     * Null when the reply leaves starttime out. KrbAsRep passes null for each optional time, so
     * callers must check before using it.
     */
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    /**
     * Null when the reply carries no caddr field, as KrbAsRep builds it.
     */
    private final HostAddresses cAddr;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
                       TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
                       KerberosTime renewTill, HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    /**
     * The returned key is the same object held here, so calling destroy on it also clears the key
     * inside these credentials.
     */
    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public TicketFlags getFlags() {
        return flags;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public KerberosTime getRenewTill() {
        return renewTill;
    }

    public HostAddresses getClientAddresses() {
        return cAddr;
    }
}
