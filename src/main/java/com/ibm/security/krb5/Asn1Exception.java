/*
 * Signals an ASN.1 error by error code, passing a class-name string built once at class load to
 * the KrbException constructor together with that code.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {
    private static final String className;

	private static final long serialVersionUID = -1976048972908891791L;

    // Reverses the position-dependent XOR applied to the stored string literal
    static {
        char[] chars = "".toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // Keys cycle through 62, 78, 58, 65 and 10 by position modulo 5; for example, index 6
            // gives 6 % 5 = 1, so key 78.
            switch (n % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        className = new String(chars).intern();
    }

	public Asn1Exception(int error_code) {
        super(className, error_code);
    }

}
