/*
 * Builds a Kerberos AS request: the constructor checks and defaults the options, times, names and
 * addresses, may add an encrypted-timestamp pre-authentication entry, and wraps the body in an
 * ASReq that encode() and getAsReq() then expose. A static initializer prepares the message table
 * and debug channel before any instance exists.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq
{
  /**
   * Message table filled once by the static initializer and read by position.
   */
  private static final String[] strings;
  static Krb5Debug debug;
  private ASReq asReq;

  public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName clientName, PrincipalName serviceName, KerberosTime from, KerberosTime till, KerberosTime renewTill, int[] eTypes, HostAddresses addresses)
    throws KrbException, IOException
  {
    KDCOptions kdcOptions = options == null ? new KDCOptions() : options;
    // Any of option bits 2, 4, 28, 30 or 31 rejects the request; the debug line appends one
    // message per set bit before error 101 is thrown.
    if ((kdcOptions.get(2)) || (kdcOptions.get(4)) || (kdcOptions.get(28)) || (kdcOptions.get(30)) || (kdcOptions.get(31)))
    {
      debug.out(Krb5Debug.AS, strings[1] + (kdcOptions.get(2) ? strings[0] : "") + (kdcOptions.get(4) ? strings[5] : "") + (kdcOptions.get(28) ? strings[3] : "") + (kdcOptions.get(30) ? strings[4] : "") + (kdcOptions.get(31) ? strings[2] : ""));

      throw new KrbException(101);
    }if (!kdcOptions.get(6))
      from = null;
    // The start time survives only when bit 6 is set, and renew-till only when bit 8 is set.
    if (!kdcOptions.get(8))
      renewTill = null;
    PAData[] paData = null;
    // With a key, an encoded PAEncTSEnc is encrypted under it with the AS-request key usage and
    // sent as the single PA-ENC-TIMESTAMP entry; without a key no pre-authentication is sent.
    if (key != null) {
      debug.out(Krb5Debug.AS, strings[7]);

      byte[] encodedTimestamp = new PAEncTSEnc().asn1Encode();
      EncryptedData encryptedData = new EncryptedData(key, encodedTimestamp, Des3EType.KD_AS_REQ_PA_ENC_TS);

      paData = new PAData[1];
      paData[0] = new PAData(PAData.PA_ENC_TIMESTAMP, encryptedData.asn1Encode());
    }

    // A client without a realm fails with error 601 before any body is built.
    if (clientName.getRealm() == null) {
      throw new RealmException(601, strings[8]);
    }

    debug.out(Krb5Debug.AS, strings[6]);

    // Local addresses are filled in only when none were passed and the configuration enables them.
    if ((addresses == null) && (Config.getInstance().useAddresses()))
    {
      addresses = HostAddresses.getLocalAddresses();
    }

    // With no service given, the ticket-granting service of the client's own realm is requested.
    if (serviceName == null) {
      String realm = clientName.getRealmAsString();
      serviceName = PrincipalName.tgsService(realm, realm);
    }

    if (till == null) {
      till = new KerberosTime(0L);
    }

    // Each request draws a fresh nonce; the last two body fields stay null.
    KDCReqBody body = new KDCReqBody(kdcOptions, clientName, serviceName, from, till, renewTill, Nonce.next(), eTypes, addresses, null, null);

    this.asReq = new ASReq(paData, body);
  }

  byte[] encode() throws IOException, Asn1Exception {
    return this.asReq.asn1Encode();
  }

  ASReq getAsReq()
  {
    return this.asReq;
  }

  static
  {
    String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "" };

    // Decode the message strings with a repeating five-character XOR key
    for (int n = 0; n < arrayOfString.length; n++)
    {
      char[] chars = arrayOfString[n].toCharArray();
      for (int m = 0; m < chars.length; m++)
      {
        int keyChar;
        switch (m % 5)
        {
        case 0:
          keyChar = 119;
          break;
        case 1:
          keyChar = 73;
          break;
        case 2:
          keyChar = 79;
          break;
        case 3:
          keyChar = 1;
          break;
        default:
          keyChar = 16;
        }
        chars[m] = (char)(chars[m] ^ keyChar);
      }
      arrayOfString[n] = new String(chars).intern();
    }

    strings = arrayOfString;

    // Runs after strings is assigned, because the prefix wraps the current thread name in entries
    // 10 and 9.
    debug = new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[9]);
  }
}
