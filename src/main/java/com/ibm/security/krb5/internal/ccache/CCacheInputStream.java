/*
 * Parses a credentials cache from a stream into header, principal and credential objects.
 * readHeader is called first. readPrincipal then reads the default principal, and readCredential
 * is called once per entry. readCredential calls the smaller readers in a fixed order that must
 * match the byte layout. It returns null for an entry it cannot build, but it still consumes all
 * of that entry's bytes. Layout differences depend on the inherited format_version, and debug and
 * error message text comes from the static strings table.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KrbInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** 
 * A CCacheInputStream reads the contents of a credentials cache
 * from an input stream.
 *
 * @see Credential
 */
public class CCacheInputStream extends KrbInputStream implements CacheReader {

    /**
     * Constructs an CCacheInputStream.
     * @param io the stream to read the credentials cache from
     */
    public CCacheInputStream(InputStream io) {
	super(io);
    }

    /**
     * Reads the header record from the stream
     * @return the header record
     */
    public CacheHeader readHeader() throws java.io.IOException {

        int length;
        int tag = -1;
        int tagLength;
        Integer clientTimeOffset = null;
        Integer usec_offset = null;
        byte[] buffer = new byte[1024];

        // The header length is checked against the 1024-byte buffer size before the tag loop. The
        // buffer itself is used only as that bound.
        length = read(2);
        try {
        	if (length < 0) 
            	I18NException.throwIOException(strings[1]);
            if (length > buffer.length)
            	I18NException.throwIOException(strings[0]);    	
        } catch (java.io.IOException e) {
            throw e;
        }
        
        // Each tag record takes 4 bytes for its tag and length fields plus tagLength bytes of
        // data, so length drops by 4 + tagLength. For example, a header of length 12 holding one
        // tag 1 of length 8 reads the two offsets and ends at 0. Any other tag skips its bytes,
        // and the loop stops as soon as length is zero or below.
        while (length > 0){
            tag = read(2);
            tagLength = read(2);
            switch (tag) {
            case 1:
                // Tag 1 carries two 4-byte values, the client time offset and the microsecond
                // offset. They are kept as Integer so that they stay null when the tag is absent.
                clientTimeOffset = new Integer(read(4));
                usec_offset = new Integer(read(4));
                break;
            default:                // Skip unknown tag
                read(tagLength);
               	break;
            }
            length -= (4 + tagLength);
        }        
        // The length passed here is what is left after the loop, and the tag is the last one seen,
        // or -1 if the header had no tags.
        return new CacheHeader(length, tag, clientTimeOffset, usec_offset);
    }

    /**
     * Reads a PrincipalName from the stream.
     * @return the read PrincipalName
     */
    public PrincipalName readPrincipal() throws java.io.IOException, RealmException {
        int name_type;
        int nComponents;
        String realmStr;
        String[] names;
        PrincipalName pn;
        Krb5Debug krbDebug;

        try {
        	// In format 1281 the name type is not stored, so it is taken as 0. The stored
        	// component count also includes one extra, so a stored 3 gives 2 name components.
        	name_type = (format_version == 1281) ? 0 : readInt();

        	nComponents = readInt();
        	if (format_version == 1281)
        		nComponents = nComponents - 1;
        	
        	// The negative check runs after the adjustment, so in format 1281 a stored count of 0
        	// is rejected.
        	if (nComponents < 0)
        		I18NException.throwIOException(strings[20], new Integer[] {new Integer(nComponents)});
        	// The realm string comes before the name components in the stream.
        	realmStr = readString();
        	if (Krb5Debug.on(Krb5Debug.CCACHE)) {
        		krbDebug = new Krb5Debug(strings[22] + Thread.currentThread().getName() + strings[21]);
        		krbDebug.out(Krb5Debug.CCACHE, strings[18] + realmStr);
        	}
        	List nameList = new ArrayList();
        	for (int i = 0; i < nComponents; i++)
        		nameList.add(readString());
        	names = (String[]) nameList.toArray(new String[nameList.size()]);
        } catch (java.io.IOException e) {
        	throw e;
        }
        pn = new PrincipalName(name_type, names, new Realm(realmStr));
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
        	krbDebug = new Krb5Debug(strings[19] + Thread.currentThread().getName() + strings[23]);
        	krbDebug.out(Krb5Debug.CCACHE, strings[24] + pn);
        }
    	return pn;
    }

    /**
     * Reads the authentication time, start time, end time and renew-till
     * time from the stream. Always converts from seconds to milliseconds.
     *
     * @return an array of the four time values in milliseconds
     */
    long[] readTimes() throws java.io.IOException {
        // The times are read in a fixed order: auth, start, end, renew-till. readCredential relies
        // on this order when indexing the array.
        long[] tt = new long[4];
        try {
	        for (int i = 0; i < tt.length; i++) {
	            // Multiplying by the long 1000L makes the product long. With int arithmetic, a
	            // value such as 2,000,000,000 seconds would overflow before being widened.
	            tt[i] = (readInt() * 1000L);
	        }
        } catch (java.io.IOException e) {
        	throw e;
        }
        
        return tt;
    }

    /**
     * Reads an EncryptionKey from the stream.
     */
    EncryptionKey readKey() throws java.io.IOException {
        int keyType;
        byte[] keyData;
        EncryptionKey key;

        keyType = readShort(); 		
        try {
        	// Format 1283 stores a second short after the key type. It must be consumed so that
        	// readBytes starts at the key data.
        	if (format_version == 1283)
        		readShort();	// read and discard one value in this format
        } catch (java.io.IOException e) {
        	throw e;
        }
        keyData = readBytes();
        key = new EncryptionKey(keyType, keyData);
        return key;
    }


    /**
     * Reads the addresses from the stream. May be null.
     */
    HostAddresses readAddresses() throws java.io.IOException, KrbApErrException {
        int count;
        int addrType;
        byte[] addrData;
        HostAddresses ha;
        HostAddress[] addrs;

        try {
        	// A count of zero means the entry has no addresses, and null is returned rather than
        	// an empty HostAddresses.
        	count = readInt();
	        if (count == 0)
	            return null;
        } catch (java.io.IOException e) {
        	throw e;
        }
        if (count > 0) {
            List addrList = new ArrayList();
            for (int i = 0; i < count; i++) {
                // Each address is a short type followed by a length-prefixed byte block read by
                // readBytes.
                addrType = readShort();
                addrData = readBytes();
                addrList.add(new HostAddress(addrType, addrData));
            }
            addrs = (HostAddress[]) addrList.toArray(new HostAddress[addrList.size()]);
            ha = new HostAddresses(addrs);
        } else {
        		// Negative counts are reported through the message table. If that call returns,
        		// the method returns null.
        		I18NException.throwIOException(strings[2], new Integer[] {new Integer(count)});
        		return null;
        }
        
        return ha;
    }

    /**
     * Reads the authorization data from a cache. May be null.
     */
    AuthorizationData readAuthorizationData() throws java.io.IOException {
        int count;
        int adType;
        byte[] adData;
        AuthorizationData ad;
        AuthorizationDataEntry[] entries;

        try {
        	// This follows the same count handling as readAddresses: zero yields null, and a
        	// negative count is reported as an error.
        	count = readInt();
	        if (count == 0)
	            return null;
        } catch (java.io.IOException e) {
        	throw e;
        }
        if (count > 0) {
            List entryList = new ArrayList();
            for (int i = 0; i < count; i++) {
                adType = readShort();
                adData = readBytes();
                entryList.add(new AuthorizationDataEntry(adType, adData));
            }
            entries = (AuthorizationDataEntry[]) entryList.toArray(
                    new AuthorizationDataEntry[entryList.size()]);
            ad = new AuthorizationData(entries);
        } else {
        		I18NException.throwIOException(strings[17], new Integer[] {new Integer(count)});
        		return null;
        }
        
        return ad;
    }

    /**
     * Reads generic data from stream. The data is preceded by a four byte
     * data length count. Returns null when the length is zero.
     */
    byte[] readData() throws java.io.IOException {
        int dataSize;
        byte[] data;

        try {
        	// The 4-byte size prefix is read first. A zero size yields null, which readCredential
        	// treats as "no ticket".
        	dataSize = read(4);
	        if (dataSize == 0)
	            return null;
        } catch (java.io.IOException e) {
        	throw e;
        }
        if (dataSize < 0)
            throw new IOException("Invalid data length: " + dataSize);
        // Bytes are not allocated up front for the declared size. readDataBytes grows its buffer
        // only as bytes are actually read.
        data = readDataBytes(dataSize);
        return data;
    }

    /**
     * Reads the given number of bytes, growing the buffer only as data
     * actually arrives from the stream.
     */
    private byte[] readDataBytes(int size) throws java.io.IOException {
        // The chunk is capped at 8192 bytes. For example, size 20000 is read in passes of at most
        // 8192, 8192 and 3616 bytes, and more passes run if the stream returns fewer bytes per
        // call.
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int n = read(chunk, 0, Math.min(remaining, chunk.length));
            // A negative return means the stream ended before the declared size was reached. This
            // is raised as EOFException instead of returning a short array.
            if (n < 0)
                throw new EOFException("Unexpected end of credentials cache data");
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Verifies whether the realm is valid.
     */
    boolean isValidRealm(String str) {
        boolean rc = true;

        // check realm for invalid characters
        try 
        {
            // The realm is first checked by constructing a Realm. Any exception from that
            // constructor makes the realm invalid.
            new Realm(str);
        } catch (Exception e1) 
        {
            return false;
        }

        // With an empty delimiter set, the tokenizer returns the whole non-empty string as a
        // single token. The loop therefore scans every character.
        StringTokenizer st = new StringTokenizer(str, "");
        while (st.hasMoreTokens()) 
        {
            String realmToken = st.nextToken();
            for (int i = 0; i < realmToken.length(); i++) 
            {
                // A realm is rejected if any character has a code of 141 or more. The break leaves
                // only the inner loop, but rc stays false.
                if (realmToken.charAt(i) >= 141) 
                {
                    rc = false;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Reads a boolean flag from the stream.
     */
    boolean readFlag() throws java.io.IOException {
        int value;

        try {
	        // A single value is read, and only 0 counts as false. Every other value gives true.
	        value = read();
	        if (value == 0)
	            return false;
        } catch (java.io.IOException e) {
    		throw e;
    	}
    	
        return true;
    }

    /**
     * Reads the ticket flags from the stream.
     */
    boolean[] readTicketFlags() throws java.io.IOException {	
        // Index 0 is never set, and the top bit of the flag word is not examined. Bits 0x40000000
        // down to 0x00100000 map in order to indices 1 through 11.
        boolean[] flags = new boolean[12];
        String flagNames = "";
        int i = 1;
        
        Krb5Debug krbDebug = null;
        
        try {
        // For example, flagBits 0x40800000 sets flags[1] and flags[8], and all other entries stay
        // false.
        int flagBits = readInt();
        if ((flagBits & 0x40000000) == 0x40000000) {
            flags[i] = true;
            flagNames += strings[6];
        }
        i++;
        
        if ((flagBits & 0x20000000) == 0x20000000) {
            flags[i] = true;
            flagNames += strings[10];
        }
        i++;
        
        if ((flagBits & 0x10000000) == 0x10000000) {
            flags[i] = true;
            flagNames += strings[13];
        }
        i++;
        
        if ((flagBits & 0x08000000) == 0x08000000) {
            flags[i] = true;
            flagNames += strings[7];
        }
        i++;
        
        if ((flagBits & 0x04000000) == 0x04000000) {
            flags[i] = true;
            flagNames += strings[12];
        }
        i++;
        
        if ((flagBits & 0x02000000) == 0x02000000) {
            flags[i] = true;
            flagNames += strings[14];
        }
        i++;

        if ((flagBits & 0x01000000) == 0x01000000) {
            flags[i] = true;
            flagNames += strings[11];
        }
        i++;
        
        if ((flagBits & 0x00800000) == 0x00800000) {
            flags[i] = true;
            flagNames += strings[9];
        }
        i++;

        if ((flagBits & 0x00400000) == 0x00400000) {
            flags[i] = true;
            flagNames += strings[15];
        }
        i++;
        
        if ((flagBits & 0x00200000) == 0x00200000) {
            flags[i] = true;
            flagNames += strings[16];
        }
        i++;
        
        if ((flagBits & 0x00100000) == 0x00100000) {
            flags[i] = true;
            flagNames += strings[5];
        }
        i++;
        // flagNames collects one label per set bit for the debug line. It is not used otherwise.
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
        	krbDebug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[3]);
        	krbDebug.out(Krb5Debug.CCACHE, strings[8] + flagNames);
        }
        
        } catch (java.io.IOException e) {
        	throw e;
        }

        return flags;
    }

    /**
     * Creates a Credential based on the data read from the stream.
     */
    Credential readCredential() 
    		throws java.io.IOException, RealmException, KrbApErrException, Asn1Exception 
    {
    	PrincipalName client, server;        
        EncryptionKey key;
        KerberosTime authtime;
        KerberosTime starttime;
        KerberosTime endtime;
        KerberosTime renewTill;
        
        boolean isEphemeral;
        boolean[] flags;
        HostAddresses cAddr;		// client_addresses
        AuthorizationData authData;	// authorization data
        Ticket ticket;
        Ticket secondTicket;
        byte[] ticketData;
        byte[] secondTicketData;
        Krb5Debug krbDebug;
        long[] times;
        
        // Non-I/O failures while parsing a principal are swallowed and leave client as null.
        // Reading continues so that the whole entry is consumed.
        client = null;
        try {
        	client = readPrincipal();
        } catch (java.io.IOException e) {
        	throw e;
        } catch (Exception e) 
        {
        }
        
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
        	krbDebug = new Krb5Debug(strings[31] + Thread.currentThread().getName() + strings[28]);
        	krbDebug.out(Krb5Debug.CCACHE, strings[34] + client);
        }
     
        server = null;
        try {
        	server = readPrincipal();
        } catch (java.io.IOException e) {
        	throw e;
        } catch (Exception e) 
        {
        }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
        	krbDebug = new Krb5Debug(strings[35] + Thread.currentThread().getName() + strings[32]);
        	krbDebug.out(Krb5Debug.CCACHE, strings[37] + server);
        }
    	
        // The order of the reads below must match the stream layout: key, times, ephemeral flag,
        // ticket flags, addresses, authorization data, then both ticket blobs.
        key = readKey();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
        	krbDebug = new Krb5Debug(strings[29] + Thread.currentThread().getName() + strings[27]);
        	krbDebug.out(Krb5Debug.CCACHE, strings[33] + key.getEType());
        }
        
        times = readTimes();
        authtime = new KerberosTime(times[0]);
        starttime = new KerberosTime(times[1]);
        endtime = new KerberosTime(times[2]);
        renewTill = new KerberosTime(times[3]);
        
        if (Krb5Debug.on(Krb5Debug.CCACHE))
        {
        	krbDebug = new Krb5Debug(strings[30] + Thread.currentThread().getName() + strings[39]);
        	krbDebug.out(Krb5Debug.CCACHE, strings[26] + authtime.toDate().toString());
			krbDebug.out(Krb5Debug.CCACHE, strings[36] + starttime.toDate().toString());
			krbDebug.out(Krb5Debug.CCACHE, strings[25] + endtime.toDate().toString());
			krbDebug.out(Krb5Debug.CCACHE, strings[38] + renewTill.toDate().toString());
        }

        
        // Only the first value read by readFlag decides isEphemeral; see readFlag.
        isEphemeral = readFlag();
        flags = readTicketFlags();
        TicketFlags tckflags = new TicketFlags(flags);
        
        cAddr = readAddresses();
        authData = readAuthorizationData();
        ticketData = readData();
        secondTicketData = readData();
        
        // All fields have already been read at this point. Returning null here therefore leaves
        // the stream positioned at the next entry.
        try {
	        if (client == null || server == null)
	        {
	            return null;
	        }
	
	        // A null ticket blob, meaning a zero size in readData, gives a null Ticket instead of
	        // parsing an empty array.
	        if (ticketData != null) {
	            ticket = new Ticket(ticketData);
	        } else ticket = null;
	
	        if (secondTicketData != null) {
	            secondTicket = new Ticket(secondTicketData);
	        } else secondTicket = null;
        
	        return new Credential( client, 
	        									  server, 
	        									  key, 
	        									  authtime, 
	        									  starttime, 
	        									  endtime, 
	        									  renewTill, 
	        									  isEphemeral, 
	        									  tckflags, 
	        									  cAddr, 
	        									  authData, 
	        									  ticket, 
	        									  secondTicket );
        }
        
        catch (Exception e) 
        {
            // Any exception while building the tickets or the Credential, including failures in
            // Ticket parsing, turns the whole entry into null.
            return null;
        }
    }

    /**
     * These are message fragments indexed from 0 to 39 by the debug output and error paths above.
     * They are filled once in the static initializer.
     */
    private static final String[] strings;

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded) {
        // Each character is XORed with a mask chosen by its position modulo 5, so the five masks
        // repeat every five characters. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    static {
        // Exactly 40 entries are built, which matches the highest index used above, 39.
        String[] decoded = new String[40];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode("");
        }
        strings = decoded;
    }
}
