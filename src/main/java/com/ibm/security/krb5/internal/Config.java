package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration: a krb5.conf read from the file that the system property
 * java.security.krb5.conf names, else the environment variable KRB5_CONFIG, else
 * /etc/krb5.conf (none: an empty configuration). Reads [libdefaults] settings and
 * the kdc entries of [realms] REALM = { ... }.
 */
public class Config {

    private static Config instance;

    /** Values by "section.key", or "section.name.key" inside a { } block. */
    private final Map<String, List<String>> values = new HashMap<String, List<String>>();

    private Config() throws KrbException {
        String name = System.getProperty("java.security.krb5.conf");
        if (name == null)
            name = System.getenv("KRB5_CONFIG");
        if (name == null)
            name = "/etc/krb5.conf";
        if (!new File(name).isFile())
            return;
        try (BufferedReader in = new BufferedReader(new FileReader(name))) {
            String section = "";
            List<String> blocks = new ArrayList<String>();
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                } else if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    blocks.clear();
                } else if (line.startsWith("}")) {
                    if (!blocks.isEmpty())
                        blocks.remove(blocks.size() - 1);
                } else if (line.indexOf('=') > 0) {
                    String key = line.substring(0, line.indexOf('=')).trim();
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    if (value.equals("{")) {
                        blocks.add(key);
                    } else {
                        StringBuilder path = new StringBuilder(section);
                        for (String block : blocks)
                            path.append('.').append(block);
                        path.append('.').append(key);
                        List<String> list = values.get(path.toString());
                        if (list == null)
                            values.put(path.toString(), list = new ArrayList<String>());
                        list.add(value);
                    }
                }
            }
        } catch (IOException e) {
            throw new KrbException(e);
        }
    }

    public static synchronized Config getInstance() throws KrbException {
        if (instance == null)
            instance = new Config();
        return instance;
    }

    /** Reads the configuration again. */
    public static synchronized void refresh() throws KrbException {
        instance = new Config();
    }

    /** The first value of a key of a section, such as get("libdefaults", "default_realm"); or null. */
    public String get(String section, String key) {
        List<String> list = values.get(section + "." + key);
        return list == null ? null : list.get(0);
    }

    public String getDefaultRealm() {
        return get("libdefaults", "default_realm");
    }

    /** Whether requests carry the client's addresses: when [libdefaults] noaddresses is false. */
    public boolean useAddresses() {
        String value = get("libdefaults", "noaddresses");
        return value != null && (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"));
    }

    /** The kdc entries ("host" or "host:port") of a realm; empty when there are none. */
    public String[] getKdcList(String realm) {
        List<String> list = values.get("realms." + realm + ".kdc");
        return list == null ? new String[0] : list.toArray(new String[list.size()]);
    }
}
