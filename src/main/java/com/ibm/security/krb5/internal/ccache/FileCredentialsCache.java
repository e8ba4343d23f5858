/*
 * Stores Kerberos credentials in a file and reopens them. The static factories first settle a path
 * in the shared static defaultCachePath, either canonicalized from the caller or built by
 * resolveDefaultPath. They then either read an existing file through CCacheInputStream and the
 * inherited load, or write a new header-only file with initialize and read it back. addCredential
 * and the lookups work only on the in-memory credentials vector, so changes reach the file only
 * when save rewrites it, and destroy clears the object and deletes its file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A credentials cache that is stored in a file.
 */
public class FileCredentialsCache extends CredentialsCache 
                                  implements CacheReader {

    /**
     * Table of messages and path pieces, indexed by position; it is filled once by the static
     * block below and read by the debug output, the path prefix checks and the default file name.
     */
    private static final String[] strings;

    /** The file of this cache. */
    private String cacheName;

    // Builds the string table used by this class.
    static {
        // Each pass of the labelled loop turns one encoded literal into a string and stores it at
        // slot; the step chosen on the previous pass picks the next slot, so the default branch
        // fills slot 0 and steps 0 through 16 fill slots 1 through 17, eighteen entries in all.
        String[] decoded = new String[18];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        // Starting at -1 routes the first pass to the default branch, which stores slot 0.
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // State 0 transforms characters and state 1 checks whether the whole buffer has been
            // processed; only a one-character literal starts in the transforming state.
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
                        // The key depends on pos modulo five, so positions 0, 5 and 10 share one
                        // key, as do 1, 6 and 11.
                        switch (pos % 5) {
                            case 0:
                                key = 37;
                                break;
                            case 1:
                                key = 25;
                                break;
                            case 2:
                                key = 40;
                                break;
                            case 3:
                                key = 87;
                                break;
                            default:
                                key = 33;
                                break;
                        }
                        // Each character is replaced in place, so the buffer itself becomes the
                        // decoded text.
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
                // Once pos has reached the length, the buffer becomes an interned string;
                // otherwise control goes back to state 0 for the next character.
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
                            target = decoded;
                            slot = 9;
                            encoded = "";
                            nextStep = 8;
                            continue decode;
                        case 8:
                            target[slot] = value;
                            target = decoded;
                            slot = 10;
                            encoded = "";
                            nextStep = 9;
                            continue decode;
                        case 9:
                            target[slot] = value;
                            target = decoded;
                            slot = 11;
                            encoded = "";
                            nextStep = 10;
                            continue decode;
                        case 10:
                            target[slot] = value;
                            target = decoded;
                            slot = 12;
                            encoded = "";
                            nextStep = 11;
                            continue decode;
                        case 11:
                            target[slot] = value;
                            target = decoded;
                            slot = 13;
                            encoded = "";
                            nextStep = 12;
                            continue decode;
                        case 12:
                            target[slot] = value;
                            target = decoded;
                            slot = 14;
                            encoded = "";
                            nextStep = 13;
                            continue decode;
                        case 13:
                            target[slot] = value;
                            target = decoded;
                            slot = 15;
                            encoded = "";
                            nextStep = 14;
                            continue decode;
                        case 14:
                            target[slot] = value;
                            target = decoded;
                            slot = 16;
                            encoded = "";
                            nextStep = 15;
                            continue decode;
                        case 15:
                            target[slot] = value;
                            target = decoded;
                            slot = 17;
                            encoded = "";
                            nextStep = 16;
                            continue decode;
                        case 16:
                            target[slot] = value;
                            // The table becomes visible through the static field only after its
                            // last entry is stored.
                            strings = decoded;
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
     * to open the specified credential cache
     * 
     * @param cachePath the cache path, or null for the default path
     */
    public static FileCredentialsCache openCache(PrincipalName p, 
                                                 String cachePath) {
        
        // Declared outside the try so the cleanup after the catch blocks can close a stream left
        // open by a failed load.
        CCacheInputStream fis = null;
       
        
        try {
            FileCredentialsCache theCache = new FileCredentialsCache();
            // A null path means the default location, which resolveDefaultPath takes from
            // KRB5CCNAME or else builds from the home or temp directory.
            if (cachePath == null) {
                FileCredentialsCache.defaultCachePath = resolveDefaultPath();
                if (Krb5Debug.on(Krb5Debug.CCACHE))
                    (new Krb5Debug(strings[17] + 
                                   Thread.currentThread().getName() + 
                                   strings[15])).out(Krb5Debug.CCACHE,
                                                     strings[16] + 
                                                     FileCredentialsCache.defaultCachePath);
            } else {
                // An explicit path is canonicalized, and it becomes null when neither the file nor
                // its parent directory exists.
                FileCredentialsCache.defaultCachePath = canonicalize(cachePath);
            }
	    // The path lives in the shared static field that getDefaultCachePath returns later; a null
	    // path here, or a missing file below, gives a null cache rather than an exception.
	    if(FileCredentialsCache.defaultCachePath == null) return null;
		
			//Check if the cache file exists, otherwise return null here itself
			File file = new File(FileCredentialsCache.defaultCachePath);
			if (!file.exists())
				return null;
		
            // Setting a given principal before loading makes load reject a file whose stored
            // principal does not match it; with null, load adopts the file's own principal.
            if (p != null) {
                theCache.clientPrincipal = p;
	    }
            // Copying the path into the instance lets save and destroy keep using this file even
            // after a later factory call changes the static field.
            theCache.cacheName = defaultCachePath;
            fis = new CCacheInputStream(new FileInputStream(defaultCachePath));
	    theCache.load(fis);

            fis.close();
            return theCache;
        } catch (IOException oe) {
            System.out.println(oe);
        } catch (KrbException krbe) {
            System.out.println(krbe);
        }
        if (fis != null) {
            try { fis.close(); } catch (IOException ignored) { }
        }
        return null;
    }

    /**
     * to open the default credential cache
     */
    public static FileCredentialsCache openDefaultCache() {
        return openCache(null, null);
    }

    /**
     * to create a cache
     * 
     * @param credCache, the location of credential cache
     */
    static FileCredentialsCache createCache(PrincipalName p, 
                                            String credCache)  {

        // Unlike openCache, this writes a new file that holds only the header, replacing any file
        // already at that path; any failure yields null.
        try {
            FileCredentialsCache theCache = new FileCredentialsCache();
            FileCredentialsCache.defaultCachePath = canonicalize(credCache);
            if(defaultCachePath == null) return null; 
            theCache.initialize(p, defaultCachePath);
            return theCache;
        } catch (IOException | KrbException oe) {
            return null;
        }
    }
    
    /**
     * to create the default cache
     * 
     * @param p, the principal's name associated with the credential cache
     */
    static FileCredentialsCache createDefaultCache(PrincipalName p)  {

        try {
            FileCredentialsCache theCache = new FileCredentialsCache();
            // No null check is needed here, because resolveDefaultPath always falls back to a
            // concatenated path when the environment gives none.
            FileCredentialsCache.defaultCachePath = resolveDefaultPath();
            theCache.initialize(p, defaultCachePath);
            return theCache;
        } catch (IOException | KrbException oe) {
            return null;
        }
    }

    /**
     * This method checks if the credential cache file exists.
     * 
     * @param credCache, the path to credential cache
     */
    boolean fileExists(String credCache) {
        File file = new File(credCache);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method initializes the credential cache
     * 
     * @param clientPrincipal, the client principal
     * @param cache, the path of the cache file
     * @exception IOException,KrbException
     */
    synchronized void initialize(PrincipalName clientPrincipal, String cache)
    throws IOException, KrbException {
        // The fields are set before writing because load, called at the end, compares the stored
        // principal with clientPrincipal.
        this.clientPrincipal = clientPrincipal;
        this.cacheName = cache;
        // With this version, load skips the header read and leaves header null.
        version = 1283;

        CCacheOutputStream cos = null;
        // FileOutputStream truncates an existing file, so any credentials already stored there are
        // lost.
        cos = new CCacheOutputStream(new FileOutputStream(cache), version);
        try {
            cos.writeHeader(this.clientPrincipal);
        } finally {
            cos.close();
        }

        // Reading the new file back through load sets version, header, clientPrincipal and the
        // credentials vector just as openCache would for this file.
        CCacheInputStream cis = new CCacheInputStream(
                                    new FileInputStream(cache));
        load(cis);
        cis.close();
    }

    /** 
     * Add a new credential (ticket) into the credentials cache.
     */
    @Override
    public void addCredential(Credential aCred) {
        // The first credential needs no server comparison.
        if (credentials.isEmpty()) {
            credentials.addElement(aCred);
        } else {
            boolean newServer = true;
            Credential c = null;

            // replace an entry for the same server only with a newer credential
            for (int i = 0; i < credentials.size(); i++) {
                // Two servers match when every name component and the realm are equal, ignoring
                // case.
                c = credentials.elementAt(i);
                if ((namesMatch(aCred.server.getNameStrings(), 
                                c.server.getNameStrings()))
                && (aCred.server.getRealmAsString()
                    .equalsIgnoreCase(c.server.getRealmAsString()))) {
                    newServer = false;
                    // Equal end times count as newer, so re-adding the same credential moves it to
                    // the end; an older credential leaves newServer false and is dropped without
                    // being stored.
                    if (aCred.endTime.getTime() 
                            >= c.endTime.getTime()) {
                        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                            (new Krb5Debug(strings[10] + 
                                           Thread.currentThread().getName() + 
                                           strings[13]))
                            .out(Krb5Debug.CCACHE, strings[9]);
                        }
                        // Removing shifts later entries down by one, and the replacement goes to
                        // the end. Because the loop rereads size on every pass, it also visits the
                        // appended credential, matches it against itself and moves it to the end
                        // again. For example, [A for s1, B for s2] plus a newer C for s1 ends as
                        // [B, C].
                        credentials.removeElementAt(i);
                        credentials.addElement(aCred);
                    }
                }
            }
            // Only a server that had no entry at all is appended here.
            if (newServer) {
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    (new Krb5Debug(strings[12] + 
                                   Thread.currentThread().getName() + 
                                   strings[11]))
                    .out(Krb5Debug.CCACHE, 
                         strings[14]);
                }
                credentials.addElement(aCred);
            }
        }
    }

    /**
     * to get the client principal
     */
    @Override
    public PrincipalName getClientPrincipal() {
        return clientPrincipal;
    }

    /**
     * to write the client principal and all credentials to the cache file.
     */
    @Override
    public synchronized void save() throws IOException, Asn1Exception { 
        // FileOutputStream truncates the file, so the header and every credential are rewritten;
        // reusing the version that load read keeps the file's format.
        CCacheOutputStream cos = null;
       
        cos = new CCacheOutputStream(new FileOutputStream(cacheName), 
                                     version);
        try {
            cos.writeHeader(clientPrincipal);
            // getCredentials returns null for an empty vector, and then only the header is
            // written.
            Credential[] creds = getCredentials();

            if (creds != null) {
		try {
                	for (int i = 0; i < creds.length; i++) {
                    	cos.writeCredential(creds[i]);
			}
		} catch (IOException e) {
			throw e;
		}
            }
        } finally {
            // The stream is closed even when a write fails, and the exception still propagates to
            // the caller.
            cos.close();
        }
    }

    /**
     * Compares names component by component, ignoring case, and arrays of different length never
     * match; for example, {"host","a"} matches {"HOST","A"} but not {"host"}.
     */
    boolean namesMatch(String[] newArray, 
                       String[] oldArray) {
        boolean match = true;

        if (newArray.length != oldArray.length)
            return false;

        for (int i = 0; i < newArray.length; i++) {
            if (!newArray[i].equalsIgnoreCase(oldArray[i])) {
                match = false;
                break;
            }
        }
        return match;
    }

    /**
     * to get the Credentials for this client
     * 
     * @return Credential[], or null if there are none
     */
    @Override
    public Credential[] getCredentials() {
        // Callers test for null, not for an empty array, to mean that no credentials exist.
        if (credentials.isEmpty()) {
            return null;
        }

        // The array is a fresh snapshot, so reordering it leaves the vector alone, though both
        // hold the same Credential objects.
        Credential[] creds = new Credential[credentials.size()];

        for (int i = 0; i < credentials.size(); i++) {
            creds[i] = credentials.elementAt(i);
        }
        return creds;
    }

    @Override
    public Credential getMatchingCredential(LoginOptions lop, 
                                            PrincipalName serverPrincipal) {

        // Without login options the flags are not checked, and the first server match wins.
        if (lop == null)
            return getCredentialFor(serverPrincipal);

        Credential[] creds = getCredentials();
        if (creds == null)
            return null;

        for (int i = 0; i < creds.length; i++) {
            // Returns the first credential in vector order whose server matches and whose flags
            // satisfy the options; since replacements are appended, servers that were not replaced
            // come first.
            if (serverPrincipal.match(creds[i].server) 
                && creds[i].flags.match(lop)) {
                return creds[i];
            }
        }
        return null;
    }

    @Override
    public Credential getCredentialFor(PrincipalName serverPrincipal) {
        Credential[] creds = getCredentials();
        if (creds == null)
            return null;

        // Returns the first match in vector order; how loose the comparison is depends on
        // PrincipalName.match.
        for (int i = 0; i < creds.length; i++) {
            if (serverPrincipal.match(creds[i].server)) {
                return creds[i];
            }
        }
        return null;
    }

    // searches from the last entry backwards for a server name whose second
    // component equals its realm
    @Override
    public Credential getTicketGrantingTicket() {
        Credential[] creds = getCredentials();

        if (creds == null)
            return null;

        // Scanning backwards returns the most recently appended match, which is the newest one
        // after addCredential has moved replacements to the end.
        for (int i = creds.length - 1; i >= 0; i--) {
            if ((creds[i].server.toString().startsWith(strings[0])) 
            && (creds[i].server.getNameStrings()[1]
                .equals(creds[i].server.getRealm().toString()))) {
                return creds[i];
            }
        }
        return null;
    }

    /**
     * to completely erase the cache data.
     */
    @Override
    public void destroy() {
        // Both fields are left null, so later calls that read the credential list on this object
        // throw NullPointerException.
        credentials = null;
        clientPrincipal = null;
        // The file name is read through a privileged action, so the lookup runs with this code's
        // own permissions.
        String name = AccessController.doPrivileged(
                                    new CacheNameLookupAction(this));

        if (name != null) {
            // The file is deleted only when its name starts with the prefix held in strings[3],
            // and the boolean result of delete is not checked.
            if (name.startsWith(strings[3])) {
                File f = new File(name);
                if (f.exists()) {
                    f.delete();

                    if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        (new Krb5Debug(strings[4] + 
                                       Thread.currentThread().getName() + 
                                       strings[1])).out(Krb5Debug.CCACHE, 
                                                        strings[2] + name);
                    }
                }
            }
        } // end of if - name!=null
    } // end of method

    /**
     * Builds the default cache file path without checking that the file exists; openCache performs
     * that check.
     */
    public static String resolveDefaultPath() {
        String defPath;
        String user = null;
        String home = null;
        String filePrefix = strings[7];

        // KRB5CCNAME is used when it canonicalizes to a usable path; otherwise it is discarded and
        // a path is built from system properties.
        defPath = AccessController.doPrivileged(new EnvCacheNameAction());

        if (defPath != null) {
            defPath = canonicalize(defPath);
        }

        if (defPath == null) {
            user = AccessController.doPrivileged(new UserNameAction());
            home = AccessController.doPrivileged(new UserHomeAction());
            // When user.home is missing, java.io.tmpdir is used instead.
            if (home == null)
                home = AccessController.doPrivileged(new TempDirAction());

            if (user != null) {
                // For example, home /h and user u give /h, the separator, the prefix from
                // strings[7] and then u; without a user name, the prefix alone ends the path.
                defPath = home + File.separator + filePrefix + "" + user;
            } else
                defPath = home + File.separator + filePrefix;
        }

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            (new Krb5Debug(strings[5] + 
                           Thread.currentThread().getName() + 
                           strings[8]))
                .out(Krb5Debug.CCACHE, strings[6] + defPath);
        }
        return defPath;
    }

    /**
     * Returns the canonical form of path when the file exists or its parent directory does, so a
     * file can later be created there; a path under a missing directory gives null.
     */
    static String canonicalize(String path) {
        if (path == null) 
            return null;

        String value;
        try {
            value = new File(path).getCanonicalPath();
            if (!new File(value).exists() && 
                !new File(new File(value).getParent()).isDirectory())
                value = null;
        } catch (IOException ie) {
            value = null;
        }
        return value;
    }

    /** Looks up the name of the cache's file. */
    static class CacheNameLookupAction implements PrivilegedAction<String> {
        private final FileCredentialsCache cache;
        CacheNameLookupAction(FileCredentialsCache cache) {
            this.cache = cache;
        }
        public String run() {
            return cache.cacheName;
        }
    }

    /** Reads KRB5CCNAME, dropping its "FILE:" prefix. */
    static class EnvCacheNameAction implements PrivilegedAction<String> {
        public String run() {
            String name = System.getenv("KRB5CCNAME");
            // The prefix is matched ignoring case, so both file: and FILE: are removed, and any
            // other value is returned unchanged.
            return name != null && name.regionMatches(true, 0, "FILE:", 0, 5) ? name.substring(5) : name;
        }
    }

    /**
     * This action and the two below each read one system property under doPrivileged for
     * resolveDefaultPath, and a missing property yields null.
     */
    static class UserNameAction implements PrivilegedAction<String> {
        public String run() {
            return System.getProperty("user.name");
        }
    }

    static class UserHomeAction implements PrivilegedAction<String> {
        public String run() {
            return System.getProperty("user.home");
        }
    }

    static class TempDirAction implements PrivilegedAction<String> {
        public String run() {
            return System.getProperty("java.io.tmpdir");
        }
    }
}
