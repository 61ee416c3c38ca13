/*
 * Reads and writes a password-protected keystore laid out as salt, encrypted header, header
 * checksum, encrypted body and body checksum. The password and salt derive the keys that open the
 * header, and the decrypted header supplies separate keys for the body, so readBody must pass
 * readHeader before it can decrypt anything. write draws a fresh salt and fresh body keys on every
 * call.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Mac;
import com.melrinia.security.gepard.RndGen;
import com.melrinia.security.gepard.Utils;

import java.io.IOException;
import java.io.OutputStream;

final class KeyStoreFormat {
    static final int HEADER_SIZE = 72;
    /**
     * 112 bytes is the salt, the header and both 4-byte checksums, with an empty body.
     */
    static final int MIN_SIZE = 32 + HEADER_SIZE + 4 + 4;

    private KeyStoreFormat() {}

    /**
     * Gives false for a wrong password, which surfaces as a checksum IOException, or for input too
     * short to hold a header. The password bytes are decoded with the platform default charset.
     */
    static boolean canOpen(byte[] bytes, byte[] password) {
        try {
            return readHeader(bytes, new String(password).toCharArray()) != null;
        } catch (IOException ioe) {
            return false;
        }
    }

    // Layout: 32-byte salt, 72-byte encrypted header, 4-byte header MAC
    private static KeyMaterial readHeader(byte[] bytes, char[] password) throws IOException {
        // 108 is the salt, the header and the header checksum; shorter input gives null rather
        // than an exception.
        if (bytes.length < 108) {
            return null;
        } else {
            byte[] salt = new byte[32];
            System.arraycopy(bytes, 0, salt, 0, salt.length);
            KeyMaterial hdrKeys = new KeyMaterial(salt, password);
            byte[] hdrBytes = crypt(bytes, 32, HEADER_SIZE, 1, hdrKeys);
            // The key material is parsed before the check but is returned only once the checksum
            // of the plaintext header matches.
            KeyMaterial ret = new KeyMaterial(hdrBytes);
            byte[] hdrCrc = new byte[4];
            System.arraycopy(bytes, 32 + HEADER_SIZE, hdrCrc, 0, hdrCrc.length);
            byte[] actHdrCrc = computeChecksum(hdrBytes, 0, hdrBytes.length, hdrKeys);
            if (!Utils.equals(actHdrCrc, hdrCrc)) {
                throw new IOException("Header checksum error");
            } else {
                return ret;
            }
        }
    }

    static byte[] readBody(byte[] bytes, byte[] password) throws IOException {
        KeyMaterial keys = readHeader(bytes, new String(password).toCharArray());
        // readHeader returns null only for input under 108 bytes, which this check also rejects,
        // so keys is never null below. A 112-byte file is rejected too, so the body must hold at
        // least one byte.
        if (bytes.length <= 112) {
            throw new IOException("Not keystore");
        } else {
            int bodyOffset = 108;
            // For a 200-byte file the body runs from offset 108 for 88 bytes, leaving the last 4
            // for its checksum.
            int bodyLength = bytes.length - 4 - bodyOffset;
            byte[] bodyBytes = crypt(bytes, bodyOffset, bodyLength, 1, keys);
            bodyOffset += bodyBytes.length;
            byte[] bodyChecksum = new byte[4];
            System.arraycopy(bytes, bytes.length - 4, bodyChecksum, 0, bodyChecksum.length);
            byte[] actBodyChecksum = computeChecksum(bodyBytes, 0, bodyBytes.length, keys);
            if (!Utils.equals(actBodyChecksum, bodyChecksum)) {
                throw new IOException("Body checksum error");
            } else {
                return bodyBytes;
            }
        }
    }

    static void write(OutputStream out, byte[] bytes, byte[] password) throws IOException {
        RndGen rndGen = CryptoFactory.getInstance().getRndGenerator();
        byte[] salt = new byte[32];
        rndGen.nextBytes(salt);
        KeyMaterial hdrKeys = new KeyMaterial(salt, new String(password).toCharArray());
        KeyMaterial keys = new KeyMaterial(rndGen);
        out.write(salt);
        byte[] headerBytes = keys.toBytes();
        // Writing passes op 0 to the cipher and reading passes 1. Both checksums are taken over
        // the plaintext, matching what the read side checks after decrypting.
        byte[] encrypted = crypt(headerBytes, 0, headerBytes.length, 0, hdrKeys);
        out.write(encrypted);
        out.write(computeChecksum(headerBytes, 0, headerBytes.length, hdrKeys));
        encrypted = crypt(bytes, 0, bytes.length, 0, keys);
        out.write(encrypted);
        out.write(computeChecksum(bytes, 0, bytes.length, keys));
        out.flush();
    }

    private static byte[] crypt(byte[] bytes, int off, int len, int op, KeyMaterial keys) {
        Cipher cb = CryptoFactory.getInstance().getCipherOFB();
        cb.init(op, keys.getEncKey(), keys.getIv());
        return cb.crypt(bytes, off, len);
    }

    private static byte[] computeChecksum(byte[] bytes, int off, int len, KeyMaterial keys) {
        // The MAC uses a fixed IV of eight zero bytes, and only the first 4 bytes of its output
        // are kept.
        byte[] iv = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        Mac m = CryptoFactory.getInstance().getMacEngine();
        m.init(keys.getMacKey(), iv);
        m.update(bytes, off, len);
        byte[] res = m.doFinal();
        byte[] ret = new byte[4];
        System.arraycopy(res, 0, ret, 0, ret.length);
        return ret;
    }
}
