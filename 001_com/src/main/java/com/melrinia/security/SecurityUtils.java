/*
 * Static byte helpers that load a class file from the classpath, derive a 16-byte AES key from a
 * SHA-1 digest, encrypt or decrypt with that key, and overwrite the first match of a byte pattern
 * in place.
 */
package com.melrinia.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class SecurityUtils {
    /**
     * Uses this class's loader with an absolute path, so a.b.C becomes /a/b/C.class; for a missing
     * resource the stream is null and the read throws NullPointerException.
     */
    public static byte[] readClassBytes(final String classname) throws IOException {
        final ByteArrayOutputStream res = new ByteArrayOutputStream();
        final InputStream is = SecurityUtils.class.getResourceAsStream("/"
                + classname.replace('.', '/') + ".class");
        try {
            int i;
            while ((i = is.read()) != -1) {
                res.write(i);
            }
        } finally {
            is.close();
        }
        return res.toByteArray();
    }

    /**
     * SHA-1 gives 20 bytes, and bytes 4 to 19 form a 128-bit AES key.
     */
    public static byte[] sha1Key(final byte[] bytes) throws Exception {
        final MessageDigest dgst = MessageDigest.getInstance("SHA1");
        final byte[] dgstBytes = dgst.digest(bytes);
        final byte[] dgstKey = new byte[16];
        System.arraycopy(dgstBytes, 4, dgstKey, 0, 16);
        return dgstKey;
    }

    public static byte[] aesEncrypt(final byte[] bytes, final byte[] dgstKey) throws Exception {
        // Plain "AES" leaves mode and padding to the provider's default, so aesDecrypt must run
        // under the same default.
        final Cipher cip = Cipher.getInstance("AES");
        cip.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dgstKey, "AES"));
        return cip.doFinal(bytes);
    }

    public static byte[] aesDecrypt(final byte[] bytes, final byte[] dgstKey) throws Exception {
        final Cipher cip = Cipher.getInstance("AES");
        cip.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dgstKey, "AES"));
        return cip.doFinal(bytes);
    }

    /**
     * Writes the replacement over the first occurrence of the pattern in data and fills the rest
     * of the pattern's span with spaces, changing and returning the same array. The replacement
     * must not be longer than the pattern.
     */
    public static byte[] replacePattern(final byte[] data, final byte[] pattern,
            final byte[] replacement) {

        // Knuth-Morris-Pratt prefix function
        final int[] pi = new int[pattern.length];
        // pi[i] is the length of the longest proper prefix of the pattern that ends at i; for abab
        // it is 0, 0, 1, 2.
        for (int i = 1, j = 0; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i])
                j = pi[j - 1];
            if (pattern[j] == pattern[i])
                j++;
            pi[i] = j;
        }

        // Stays -1 when nothing matches, and the copy below then throws IndexOutOfBoundsException.
        int offset = -1;
        out: {
            if (data.length != 0) {
                for (int i = 0, j = 0; i < data.length; i++) {
                    while (j > 0 && pattern[j] != data[i])
                        j = pi[j - 1];
                    if (pattern[j] == data[i])
                        j++;
                    if (j == pattern.length) {
                        // The match ends at i, so it starts pattern.length - 1 bytes earlier.
                        offset = i - pattern.length + 1;
                        break out;
                    }
                }
            }
        }

        System.arraycopy(replacement, 0, data, offset, replacement.length);
        Arrays.fill(data, offset + replacement.length, offset + pattern.length, (byte) ' ');

        return data;
    }
}
