package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The ticket options asked for at login; a cached ticket matches them when it carries
 * the flags they ask for (see TicketFlags.match).
 */
public class LoginOptions extends KDCOptions {

    public LoginOptions() {
    }
}
