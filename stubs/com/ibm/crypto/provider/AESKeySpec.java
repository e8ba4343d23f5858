/*
 * Stand-in for the host JDK crypto provider's com.ibm.crypto.provider.AESKeySpec,
 * which no registry serves: a KeySpec that holds a copy of the AES key bytes.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }
}
