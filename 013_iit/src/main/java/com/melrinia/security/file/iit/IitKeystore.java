/*
 * Loads an IIT keystore envelope and recovers its key container with a password. load parses the
 * bytes and accepts them only when the KeyInfo OID equals keystoreOid. decryptKey derives a key
 * from the password by repeated hashing and decrypts the payload with a GOST block cipher. It then
 * checks a GOST MAC over the plaintext and decodes the result.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.KeyStorageException;
import com.melrinia.security.file.FileStorageException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class IitKeystore {
    private static final ObjectIdentifier keystoreOid = new ObjectIdentifier(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 19398L, 1L, 1L, 1L, 2L});
    private KeystoreEnvelope container;

    private IitKeystore(KeystoreEnvelope container) {
        this.container = container;
    }

    /**
     * The buffer is sized by stream.available() and filled by one read call, then parsed whole; a
     * different OID raises KeyStorageException 101.
     */
    static IitKeystore load(InputStream stream) throws IOException, ASN1Exception {
        byte[] data = new byte[stream.available()];
        stream.read(data);
        KeystoreEnvelope envelope;
        KeyInfo keyInfo = (envelope = KeystoreEnvelope.parse(data)).getKeyInfo();
        if (!keyInfo.getOid().equals(keystoreOid)) {
            throw new KeyStorageException(101);
        } else {
            return new IitKeystore(envelope);
        }
    }

    final SignedContainer decryptKey(char[] password) throws ASN1Exception {
        KeyInfo keyInfo = this.container.getKeyInfo();
        DataPair params = keyInfo.getParams();
        byte[] encrypted = this.container.getPayload().getBytes();
        // A null password and a MAC mismatch both raise FileStorageException 300, so a wrong
        // password looks the same as damaged data.
        if (password == null) {
            throw new FileStorageException(300);
        } else {
            // Password bytes come from String.getBytes(), so they depend on the platform default
            // charset.
            byte[] passwordKey = derivePasswordKey((new String(password)).getBytes());
            byte[] tail = params.getSecond().getBytes();
            GostCipher cipher = new GostCipher(SymmetricParams.defaultParams);
            CipherKey key = new CipherKey(passwordKey);
            // Whole 8-byte blocks are decrypted in place in the array from getBytes; for example,
            // a 36-byte payload gives blockLength 32. Its last four bytes plus four bytes from the
            // second parameter form one more block, and only the first four decrypted bytes of it
            // are kept, so decrypted is 36 bytes. The payload needs at least four bytes past
            // blockLength.
            int blockLength = encrypted.length / 8 << 3;
            byte[] lastBlock = new byte[8];
            cipher.init(1, key);
            cipher.processBlocks(encrypted, 0, encrypted, 0, blockLength);
            // the last block is completed with four bytes kept beside the data
            System.arraycopy(encrypted, blockLength, lastBlock, 0, 4);
            System.arraycopy(tail, 0, lastBlock, 4, 4);
            cipher.processBlocks(lastBlock, 0, lastBlock, 0, lastBlock.length);
            byte[] decrypted = new byte[blockLength + 4];
            System.arraycopy(encrypted, 0, decrypted, 0, blockLength);
            System.arraycopy(lastBlock, 0, decrypted, blockLength, 4);
            int decryptedLength = decrypted.length;
            byte[] expectedMac = params.getFirst().getBytes();
            // A fresh CipherKey from the same derived bytes keys the MAC, which covers the
            // decrypted bytes and is compared with the first parameter.
            key = new CipherKey(passwordKey);
            GostMac mac;
            (mac = new GostMac(SymmetricParams.defaultParams)).init(key);
            mac.update(decrypted, 0, decryptedLength);
            byte[] actualMac = mac.doFinal();
            if (!Arrays.equals(actualMac, expectedMac)) {
                throw new FileStorageException(300);
            } else {
                return SignedContainer.decode(decrypted);
            }
        }
    }

    /**
     * Hashes the password once, then rehashes the first 32 bytes of each digest 9999 more times,
     * for 10000 hash rounds in all.
     */
    private static byte[] derivePasswordKey(byte[] password) {
        GostHash hash;
        (hash = new GostHash(SymmetricParams.defaultParams)).reset();
        hash.update(password, 0, password.length);
        byte[] digest = hash.digest();
        Asn1Codec.CodecCore.wipe(digest);

        for(int round = 1; round < 10000; ++round) {
            hash.reset();
            hash.update(digest, 0, 32);
            digest = hash.digest();
            Asn1Codec.CodecCore.wipe(digest);
        }

        return digest;
    }
}
