/*
 * Reads and writes a password-protected keystore. The layout is a 32-byte salt, a 72-byte header
 * encrypted in OFB mode with password-derived keys, and a 4-byte header MAC. Then come the
 * content, encrypted with session keys taken from the header, and a 4-byte content MAC.
 * writeKeystore draws the salt and session keys at random. readHeader derives the password keys
 * again, decrypts the header and checks its MAC, and decryptBody then decrypts and checks the
 * content; both MACs cover plaintext.
 */
package com.melrinia.security;

import com.melrinia.security.gost.ByteUtils;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostCipherMode;
import com.melrinia.security.gost.MessageDigestBase;
import com.melrinia.security.gost.RandomSource;

import java.io.IOException;
import java.io.OutputStream;

final class KeystoreIo {
    static final int HEADER_LENGTH = 72;
    /**
     * Salt, header and both MACs take 32 + 72 + 4 + 4 = 112 bytes, so a body must be longer than
     * this to carry any content.
     */
    static final int MIN_BODY_LENGTH = 112;

    
    
    /**
     * Returns false both when the body is too short for a header and when the header MAC does not
     * match.
     */
    static boolean isValidKeystore(byte[] body, char[] password) {
        try {
            KeyMaterial keyMat = readHeader(body, password);
            return keyMat != null;
        } catch (IOException e) {
            return false;
        }
    }


    // Layout: 32-byte salt, encrypted header, 4-byte header MAC
    private static KeyMaterial readHeader(byte[] body, char[] password)
            throws IOException {
        if (body.length < 32 + HEADER_LENGTH + 4) {
            return null;
        }
        
        final byte[] salt = new byte[32];
        System.arraycopy(body, 0, salt, 0, salt.length);
        KeyMaterial keyMat = new KeyMaterial(salt, password);

        byte[] header = ofbCrypt(body, 32, HEADER_LENGTH, 1, keyMat);
        KeyMaterial sessMat = new KeyMaterial(header);

        byte[] mac = new byte[4];
        System.arraycopy(body, 32 + HEADER_LENGTH, mac, 0, mac.length);
        byte[] hash = computeMac(header, 0, header.length, keyMat);
        if (!ByteUtils.equals(hash, mac)) {
            throw new IOException("Header checksum error");
        }
        
        return sessMat;
    }

    
    static byte[] decryptBody(byte[] body, char[] password) throws IOException {
        KeyMaterial keyMat = readHeader(body, password);

        // readHeader returns null only for bodies under 108 bytes, which this check also rejects,
        // so a null keyMat never reaches ofbCrypt.
        if (body.length <= MIN_BODY_LENGTH) {
            throw new IOException("Not keystore");
        }

        // The content uses the session key material taken from the header, not the password keys.
        // It starts after the salt, the header and the header MAC.
        byte[] content = ofbCrypt(body, 32 + HEADER_LENGTH + 4, body.length - 4 - (32 + HEADER_LENGTH + 4), 1, keyMat);

        // For a 200-byte body, the content is bytes 108..195 (88 bytes) and the MAC is bytes
        // 196..199.
        byte[] mac = new byte[4];
        System.arraycopy(body, body.length - 4, mac, 0, mac.length);
        byte[] hash = computeMac(content, 0, content.length, keyMat);
        if (!ByteUtils.equals(hash, mac)) {
            throw new IOException("Body checksum error");
        }

        return content;
    }
    
    
    static void writeKeystore(OutputStream out, byte[] content, char[] password)
            throws IOException {
        RandomSource rndGenerator = null;

        final String engType = CryptoFactory.getInstance().getType();

        // With a ccom engine active, the random source is taken from the std engine, and the
        // previous engine is selected again afterwards.
        if (engType.startsWith("ccom")) {
            CryptoFactory.allowCrypto("std");
            CryptoFactory.useInstance("std");

            rndGenerator = CryptoFactory.getInstance().getRndGenerator();

            CryptoFactory.useInstance(engType);

        } else {
            rndGenerator = CryptoFactory.getInstance().getRndGenerator();
        }

        final byte[] salt = new byte[32];
        rndGenerator.fillRandom(salt);
        KeyMaterial keyMat = new KeyMaterial(salt, password);

        // Random session key material, laid out as the header stores it: cipher key, IV, MAC key.
        byte[] header = new byte[HEADER_LENGTH];
        rndGenerator.fillRandom(header);
        KeyMaterial sessMat = new KeyMaterial(header);

        out.write(salt);

        out.write(ofbCrypt(header, 0, header.length, 0, keyMat));

        // The MAC is computed over the plaintext header and written whole. Readers take exactly 4
        // bytes, so this layout holds only while the MAC is 4 bytes long.
        out.write(computeMac(header, 0, header.length, keyMat));

        out.write(ofbCrypt(content, 0, content.length, 0, sessMat));

        final byte[] mac = computeMac(content, 0, content.length, sessMat);
        out.write(mac);

        out.flush();        
    }

    
    
    
    private static byte[] ofbCrypt(byte[] data, int offset, int dataLength, int mode, KeyMaterial keyMat) {
        final GostCipherMode gstCipher = CryptoFactory.getSystemCryptoFactory().getCipherOFB();

        // Mode 0 is used when writing and 1 when reading.
        gstCipher.init(mode, keyMat.encKey, keyMat.iv);

        byte[] result = gstCipher.transform(data, offset, dataLength);
        
        return result;
    }
    
    
    /**
     * Passes the MAC key through digestBlock before the data, in the same order on write and on
     * read.
     */
    private static byte[] computeMac(byte[] data, int offset, int dataLength, KeyMaterial keyMat) {
        final MessageDigestBase signer = CryptoFactory.getSystemCryptoFactory().getMacEngine();
        signer.digestBlock(keyMat.macKey);
        signer.update(data, offset, dataLength);
        return signer.digest();
    }
    
}
