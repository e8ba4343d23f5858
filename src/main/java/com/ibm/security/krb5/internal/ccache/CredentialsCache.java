package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class represents a credentials cache. The static factory methods open
 * or create file based credentials caches.
 */
public abstract class CredentialsCache { 

    public CacheHeader header;

    public PrincipalName clientPrincipal;

    Vector<Credential> credentials = new Vector<>();

    public int version = 1283;

    static String defaultCachePath = null;

    static CredentialsCache defaultCache;

    static private final String[] strings;

    // Builds the string table used by this class.
    static {
        String[] decoded = new String[9];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 107;
                                break;
                            case 1:
                                key = 59;
                                break;
                            case 2:
                                key = 55;
                                break;
                            case 3:
                                key = 111;
                                break;
                            default:
                                key = 28;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[slot] = value;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            nextStep = 7;
                            continue decode;
                        case 7:
                            target[slot] = value;
                            strings = decoded;
                            defaultCache = null;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * to get the credential cache for a specific client principal
     */ 
    public static CredentialsCache getCacheForPrincipal(PrincipalName p) {
        return FileCredentialsCache.openCache(p, null);
    }

    /**
     * to open the specified credential cache
     * 
     * @param path the cache path, optionally with a type prefix
     */
    public static CredentialsCache openCacheAtPath(String path) {
        if ((path.length() >= 5) && 
            (path.substring(0, 5).equalsIgnoreCase(strings[0])))
            return FileCredentialsCache.openCache(
                                        null, 
                                        path.substring(5));
        else
            return FileCredentialsCache.openCache(null, path);
    }

    /**
     * This method opens the specified credential cache for the specific
     * client. If the cache cannot be opened, it will return null
     * 
     * @return CredentialsCache
     */
    public static CredentialsCache openCacheForPrincipalAt(
                                                PrincipalName p, 
                                                String path) {
        if ((path != null) && 
            (path.length() >= 5) && 
            (path.regionMatches(true, 0, strings[8], 0, 5)))
            return FileCredentialsCache.openCache(
                                        p, 
                                        path.substring(5));
        else
            return FileCredentialsCache.openCache(p, path);
    }

    /**
     * to get the default credential cache
     * 
     * @return CredentialsCache
     */
    public static CredentialsCache getDefaultCache() {
        return FileCredentialsCache.openDefaultCache();
    }

    /**
     * This is to create a CredentialsCache from an input stream.
     * 
     * @param clientPrincipal, principal of the client
     * @param is, the input stream that has all the ccache objects
     * @exception IOException, KrbException
     */
    public static CredentialsCache readCache(PrincipalName clientPrincipal, 
                                             InputStream is)
    throws IOException, KrbException {
        return new CacheStreamReader(clientPrincipal, is);
    }

    /**
     * to create a cache with explicit cache name
     * 
     * @param credCache, the location of credential cache
     */
    
    public static CredentialsCache openNamedCache(PrincipalName p, 
                                                  String credCache) {
        if (credCache.length() >= 5 && 
            credCache.regionMatches(true, 0, strings[1], 0, 5))
            return FileCredentialsCache.createCache(
                                    p, 
                                    credCache.substring(5));
        else
            return FileCredentialsCache.createCache(p, credCache);
    }
    
    /**
     * to create a default cache
     * 
     * @param p, the principal's name associated with the credential cache
     */
    
    public static CredentialsCache getDefaultNamedCache(PrincipalName p) {
        return FileCredentialsCache.createDefaultCache(p);
    }

    /**
     * This returns the default cache path
     * 
     * @return String representing the default cache path
     */
    public static String getDefaultCachePath() {
        return defaultCachePath;
    }

    /**
     * This method returns the default principal (client) for the credential
     * cache
     * 
     * @return client principal
     */
    public abstract PrincipalName getClientPrincipal();

    /**
     * to add a credential into your credentials cache
     * 
     * @param aCred the credential
     */
    public abstract void addCredential(Credential aCred);

    /**
     * to write the credentials cache
     */
    public abstract void save() throws IOException, KrbException;

    /**
     * to read all the credentials from your credentials cache
     * 
     * @return Credential[]
     */
    public abstract Credential[] getCredentials();

    /**
     * to get the Ticket Granting Ticket for this client.
     * 
     * @return Credential
     */
    public abstract Credential getTicketGrantingTicket();

    /**
     * to get the Credential for this client of the certain server
     * 
     * @return Credential
     */
    public abstract Credential getCredentialFor(PrincipalName principal);

    /**
     * to get the Credential for this client at the specified server with the
     * specified login options
     * 
     * @return Credential
     */
    public abstract Credential getMatchingCredential(
                                            LoginOptions lop, 
                                            PrincipalName serverPrincipal);

    public abstract void destroy();

    /**
     * This method is to read the credentials from the input stream which has
     * the external form of a credential cache file
     * 
     * @exception IOException,KrbException
     */
    synchronized void load(CCacheInputStream cis)
    throws IOException, KrbException {
        version = cis.readVersion();

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            (new Krb5Debug(strings[3] + 
                           Thread.currentThread().getName() + 
                           strings[4])).out(Krb5Debug.CCACHE,
                                            strings[6] + 
                                            Integer.toHexString(version));
        }
        try {
            if (version == 1284 || 
                version == 1283 || 
                version == 1282 || 
                version == 1281) {
                if (version == 1284) {
                    header = cis.readHeader();
                } else {
                    header = null;
                }

                PrincipalName aClientPrincipal = cis.readPrincipal();

                if (clientPrincipal != null)  {
                    if (!clientPrincipal.match(aClientPrincipal)) {
                        I18NException.throwIOException(strings[2]);
                    }
                } else {
                    clientPrincipal = aClientPrincipal;
                }
                credentials = new Vector<>();

                while (cis.available() > 0) {
                    Credential c = cis.readCredential();
                    if (c != null) {
                        credentials.addElement(c);
                    }

                } // end of while
            } else {
                I18NException.throwIOException(
                                    strings[5], 
                                    new String[] {
                                        strings[7] + 
                                        Integer.toHexString(version)
                                    });
            }
        } catch (IOException e) {
            throw e;
        }
    } // end of load 
}
