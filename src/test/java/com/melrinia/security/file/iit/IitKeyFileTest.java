package com.melrinia.security.file.iit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.GepardManager;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.SignatureVerifier;
import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.Gost28147Mac;
import com.melrinia.security.core.GostEngine;
import com.melrinia.security.core.SBox;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageException;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.ui.GostDigest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An IIT key file, made here with the program's GOST classes in the layout IitKeyFile reads
 * (password hash iterated 10000 times, GOST 28147 ECB with a 4-byte tail, MAC over the plain key
 * info), opened through FileStorageLoader, which picks the format's helper.
 */
class IitKeyFileTest {
    private static final DSTU4145ECParams CURVE = DSTU4145ECParams.DEFAULT_STD_1;
    private static final char[] PASSWORD = "Key file 2".toCharArray();

    private static byte[] passwordKey(char[] password) {
        GostDigest digest = new GostDigest(com.melrinia.ui.SBox.SBOX_8);
        byte[] hash = new String(password).getBytes();
        for (int i = 0; i < 10000; i++) {
            digest.flush();
            digest.write(hash, 0, i == 0 ? hash.length : 32);
            hash = PKIXUtils.swap(digest.readBytes());
        }
        return hash;
    }

    private static Path keyFile(Path dir, byte[] privateKey) throws Exception {
        AlgorithmId algorithm = (AlgorithmId) Asn1Util.StreamUtils.decode(AlgorithmId.reader,
                GepardManager.getDSTU4145AlgorithmIdentifier(OidUA.PKI_DSTU4145_PB_LE, CURVE, SBox.sBox8).encode());
        byte[] info = new EncryptedKeyInfo(new KeyAlgorithm(0), algorithm, new ByteString(PKIXUtils.swap(privateKey)), null)
                .getEncoded();
        int len = (info.length + 3) / 8 * 8;
        byte[] plain = Arrays.copyOf(info, len + 4);

        byte[] key = passwordKey(PASSWORD);
        GostEngine cipher = new GostEngine(SBox.sBox8);
        cipher.init(GostEngine.ENCRYPT, new ContentEncryptionInfo(key));
        byte[] data = new byte[len + 4];
        cipher.processBytes(plain, 0, data, 0, len);
        byte[] last = Arrays.copyOfRange(plain, len, len + 8);
        cipher.processBytes(last, 0, last, 0, 8);
        System.arraycopy(last, 0, data, len, 4);
        Gost28147Mac mac = new Gost28147Mac(SBox.sBox8);
        mac.init(new ContentEncryptionInfo(key));
        mac.update(plain, 0, plain.length);

        KeyInfo container = new KeyInfo(new ObjectIdentifier(new long[] {1, 3, 6, 1, 4, 1, 19398, 1, 1, 1, 2}),
                new CipherPair(new ByteString(mac.doFinal()), new ByteString(Arrays.copyOfRange(last, 4, 8))));
        Path file = dir.resolve("Key-6.dat");
        Files.write(file, new KeyEnvelope(container, new ByteString(data)).getEncoded());
        return file;
    }

    private static FileStorage open(Path file, char[] password) {
        FileStorageLoader.initFileStorages();
        return FileStorageLoader.getFileStorage(file.toString(), password);
    }

    @Test
    void keyFileOpensWithItsPasswordAndItsKeySignsWhatItsPublicKeyVerifies(@TempDir Path dir) throws Exception {
        byte[] privateKey = new byte[21];
        new Random(12).nextBytes(privateKey);
        PrivateKey key = open(keyFile(dir, privateKey), PASSWORD).getPrivateKey("IIT Private Key", PASSWORD);

        assertArrayEquals(DstuKeyPairGenerator.derivePublicKey(
                new DSTU4145PrivateKey(CURVE, Utils.truncatePrivateKey(privateKey, CURVE))).getCompressed(),
                key.getPublicKeyBytes());
        byte[] document = "statement request 12".getBytes(StandardCharsets.UTF_8);
        byte[] signature = key.getSignEngine().sign(document);
        assertTrue(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(), document, signature));
        assertFalse(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(),
                "statement request 21".getBytes(StandardCharsets.UTF_8), signature));
    }

    @Test
    void wrongPasswordIsRefusedWhenTheKeyIsRead(@TempDir Path dir) throws Exception {
        FileStorage storage = open(keyFile(dir, new byte[] {7, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}), "Key file 3".toCharArray());
        assertThrows(FileStorageException.class, () -> storage.getPrivateKey("IIT Private Key", "Key file 3".toCharArray()));
    }
}
