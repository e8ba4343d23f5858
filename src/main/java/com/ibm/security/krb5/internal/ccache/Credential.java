/*
 * Holds one cached credential in final public fields. CCacheOutputStream writes them in the order
 * they are declared here: client and server, the key, the four times, the ephemeral byte, the
 * flags, the addresses, the authorization data and the two tickets.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A credential as it is kept in a credentials cache: the client and server,
 * the session key, the times, the flags, the addresses and authorization
 * data, and the ticket.
 *
 * @see CCacheInputStream
 * @see CCacheOutputStream
 */
public class Credential {

    public final PrincipalName client;
    public final PrincipalName server;
    public final EncryptionKey key;
    public final KerberosTime authTime;
    public final KerberosTime startTime;
    public final KerberosTime endTime;
    public final KerberosTime renewTill;
    /**
     * Written as a single byte, 1 or 0.
     */
    public final boolean isEphemeral;
    public final TicketFlags flags;
    /**
     * May be null; the writer then records an address count of zero.
     */
    public final HostAddresses cAddr;
    /**
     * May be null; the writer then records an entry count of zero.
     */
    public final AuthorizationData authData;
    public final Ticket ticket;
    /**
     * May be null, like ticket; the writer then records a zero-length byte string.
     */
    public final Ticket secondTicket;

    public Credential(PrincipalName client, PrincipalName server, EncryptionKey key,
                      KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
                      KerberosTime renewTill, boolean isEphemeral, TicketFlags flags,
                      HostAddresses cAddr, AuthorizationData authData, Ticket ticket,
                      Ticket secondTicket) {
        this.client = client;
        this.server = server;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEphemeral = isEphemeral;
        this.flags = flags;
        this.cAddr = cAddr;
        this.authData = authData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }
}
