/*
 * Reverses a two-step encoding: decode() Base64-decodes its input with NO_WRAP, makes a String
 * from the bytes using the platform default charset, and passes it to xorWithKey, which XORs every
 * char with the key repeated cyclically.
 */
package com.dravonex.spencommand;

import android.util.Base64;

/*
Decodes strings that were XOR-ed with a fixed key and then Base64-encoded.
*/

final class XorStringDecoder {
    private String defaultKey = "\u0024rT@2\u00f90=C&!";
    private String key = defaultKey;

    private String xorWithKey(String obfString) {

        StringBuilder builder = new StringBuilder(obfString);
        int len = obfString.length();
        int keylen = key.length();

        // j restarts at 0 once it reaches keylen, so with a key of length n the input char at
        // index n is XORed with key char 0 again.
        for (int i = 0, j = 0; i < len; i++, j++) {
            if (j >= keylen)
                j = 0;
            char a = obfString.charAt(i);
            char b = key.charAt(j);
            builder.setCharAt(i, (char) (a ^ b));
        }

        return builder.toString();
    }

    final String decode(String obfString) {
        byte[] pass1;
        String pass2;
        pass1 = Base64.decode(obfString, Base64.NO_WRAP);
        pass2 = new String(pass1);
        return xorWithKey(pass2);
    }
}
