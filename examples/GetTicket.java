import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

/**
 * Gets a ticket-granting ticket from the KDC of the krb5.conf given, saves it
 * into a credentials cache file, reads the cache back and prints the client,
 * the server and the end time of the ticket.
 *
 * java -cp target/classes examples/GetTicket.java principal password krb5.conf cachefile
 */
public class GetTicket {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.security.krb5.conf", args[2]);
        PrincipalName client = new PrincipalName(args[0]);
        KrbAsReqBuilder builder = new KrbAsReqBuilder(client, args[1].toCharArray());
        builder.action();

        CredentialsCache cache = CredentialsCache.openNamedCache(client, args[3]);
        cache.addCredential(builder.getCCreds());
        cache.save();

        CredentialsCache saved = CredentialsCache.openCacheAtPath(args[3]);
        Credential tgt = saved.getTicketGrantingTicket();
        System.out.println("client:   " + saved.getClientPrincipal());
        System.out.println("server:   " + tgt.server);
        System.out.println("end time: " + tgt.endTime);
    }
}
