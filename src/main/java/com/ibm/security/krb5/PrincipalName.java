package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos principal: its name type and name components (RFC 4120
 * PrincipalName) and the realm it belongs to.
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;
    public static final int KRB_NT_SRV_HST = 3;
    public static final String TGS_DEFAULT_SRV_NAME = "krbtgt";

    private final int nameType;
    private final String[] nameStrings;
    private final Realm realm;

    public PrincipalName(int nameType, String[] names, Realm realm) {
        this.nameType = nameType;
        this.nameStrings = names.clone();
        this.realm = realm;
    }

    /** Parses "a/b@REALM"; without a realm, the default realm of the configuration is taken. */
    public PrincipalName(String name, int nameType) throws KrbException {
        int at = name.lastIndexOf('@');
        String realmName = at >= 0 ? name.substring(at + 1) : Config.getInstance().getDefaultRealm();
        this.nameType = nameType;
        this.nameStrings = (at >= 0 ? name.substring(0, at) : name).split("/", -1);
        this.realm = realmName == null ? null : new Realm(realmName);
    }

    public PrincipalName(String name) throws KrbException {
        this(name, KRB_NT_PRINCIPAL);
    }

    /** Decodes a PrincipalName; the realm comes from the enclosing message. */
    public PrincipalName(DerValue encoding, Realm realm) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.getFields(encoding, -1, 2, 3);
        nameType = f[0].getInteger();
        DerValue[] names = Krb5.getElements(f[1]);
        nameStrings = new String[names.length];
        for (int i = 0; i < names.length; i++)
            nameStrings[i] = names[i].getGeneralString();
        this.realm = realm;
    }

    /** The principal of the ticket-granting service of realm, in realm2: krbtgt/realm@realm2. */
    public static PrincipalName tgsService(String realm, String realm2) throws KrbException {
        return new PrincipalName(KRB_NT_SRV_INST, new String[] { TGS_DEFAULT_SRV_NAME, realm }, new Realm(realm2));
    }

    /** Encodes the name type and components; the realm is encoded by the enclosing message. */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream names = new DerOutputStream();
        for (String name : nameStrings)
            names.putGeneralString(name);
        DerOutputStream out = new DerOutputStream();
        Krb5.putField(out, 0, Krb5.integer(nameType));
        Krb5.putField(out, 1, Krb5.sequence(names, -1));
        return Krb5.sequence(out, -1);
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmAsString() {
        return realm == null ? null : realm.toString();
    }

    /** The default salt of RFC 3961: the realm followed by the name components. */
    public String getSalt() {
        StringBuilder sb = new StringBuilder(realm == null ? "" : realm.toString());
        for (String name : nameStrings)
            sb.append(name);
        return sb.toString();
    }

    /** Whether the names are the same, and the realms too where both are known. */
    public boolean match(PrincipalName other) {
        return Arrays.equals(nameStrings, other.nameStrings)
            && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalName && Arrays.equals(nameStrings, ((PrincipalName)o).nameStrings)
            && (realm == null ? ((PrincipalName)o).realm == null : realm.equals(((PrincipalName)o).realm));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(nameStrings) * 31 + (realm == null ? 0 : realm.hashCode());
    }

    @Override
    public String toString() {
        return String.join("/", nameStrings) + (realm == null ? "" : "@" + realm);
    }
}
