package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.io.InputStream;

/**
 * A credentials cache read from a stream that holds the external form of a
 * credentials cache file. It looks up credentials as a file cache does, but
 * has no file of its own to write or delete.
 */
class CacheStreamReader extends FileCredentialsCache {

    CacheStreamReader(PrincipalName clientPrincipal, InputStream is)
    throws IOException, KrbException {
        this.clientPrincipal = clientPrincipal;
        load(new CCacheInputStream(is));
    }

    /**
     * A cache read from a stream has no file to write to.
     */
    @Override
    public void save() {
    }

    /**
     * Erases the cache data; there is no file to delete.
     */
    @Override
    public void destroy() {
        credentials = null;
        clientPrincipal = null;
    }
}
