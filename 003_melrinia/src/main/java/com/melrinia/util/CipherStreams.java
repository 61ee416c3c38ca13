/*
 * Encrypts a whole input stream in memory. It buffers every byte, hashes the key material into a
 * cipher key, runs an OFB cipher over the buffered data and returns the result as a new in-memory
 * stream.
 */
package com.melrinia.util;

import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CipherStreams {

    public static InputStream encryptStream(InputStream plainTextStream, byte[] keyMaterial) throws IOException {
        ByteArrayOutputStream output = null;
        byte[] buffer = null;
        ByteArrayInputStream encryptedIn = null;
        try {
            output = new ByteArrayOutputStream();
            buffer = new byte[4096];
            int step = 0;
            // Reads in 4096-byte steps until read returns -1; the caller's stream is not closed
            // here.
            while ((step = plainTextStream.read(buffer)) != -1) {
                output.write(buffer, 0, step);
            }
            output.flush();

            Digest digest = CryptoFactory.getInstance().getDigestEngine();

            digest.init(new byte[32]);
            digest.update(keyMaterial);

            Cipher cipher = CryptoFactory.getInstance().getCipherOFB();
            // The digest output becomes the cipher key, after the digest was initialised with a
            // 32-byte array and fed the key material.
            cipher.init(1, digest.doFinal(), new byte[8]);

            byte[] encData = cipher.crypt(output.toByteArray());
            encryptedIn = new ByteArrayInputStream(encData);

            return encryptedIn;
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }
}
