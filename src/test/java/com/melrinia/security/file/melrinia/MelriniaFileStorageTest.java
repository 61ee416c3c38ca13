package com.melrinia.security.file.melrinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.SignatureVerifier;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageException;
import com.melrinia.security.file.FileStorageLoader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A key store made the way the registrator makes one, reopened through FileStorageLoader, signing. */
class MelriniaFileStorageTest {
    private static final char[] PASSWORD = "Store-42".toCharArray();

    @Test
    void keyStoreCreatedWithANewKeyOpensWithItsPasswordAndTheKeySigns(@TempDir Path dir) {
        FileStorageLoader.initFileStorages();
        String path = dir.resolve("keys.dat").toString();
        FileStorage created = FileStorageLoader.getFileStorageOrCreate(path, null);
        created.generateKeypair();
        PrivateKey generated = created.getGeneratedPrivateKey();
        generated.changePassword(null, PASSWORD);
        generated.setName("director");
        generated.setSystemName("Client bank");
        generated.setKeypairId(42L);
        generated.setDate(new Date());
        generated.store();
        created.changePassword(null, PASSWORD);

        FileStorage opened = FileStorageLoader.getFileStorage(path, PASSWORD);
        PrivateKey key = opened.getPrivateKey("director", PASSWORD);
        assertArrayEquals(generated.getSubjectPublicKeyBytes(), key.getSubjectPublicKeyBytes());
        byte[] document = "payment order 42".getBytes(StandardCharsets.UTF_8);
        byte[] signature = key.getSignEngine().sign(document);
        assertTrue(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(), document, signature));
        assertFalse(SignatureVerifier.verifyPublicKeySignature(key.getSubjectPublicKeyBytes(),
                "payment order 24".getBytes(StandardCharsets.UTF_8), signature));
        assertThrows(FileStorageException.class, () -> FileStorageLoader.getFileStorage(path, "Store-24".toCharArray()));
    }

    @Test
    void keyRenamedTwiceIsKeptUnderItsLastNameOnly(@TempDir Path dir) {
        FileStorageLoader.initFileStorages();
        FileStorage storage = FileStorageLoader.getFileStorageOrCreate(dir.resolve("keys.dat").toString(), null);
        storage.generateKeypair();
        PrivateKey key = storage.getGeneratedPrivateKey();
        key.setSystemName("Client bank");
        key.setKeypairId(42L);
        key.setName("first");
        key.store();
        key.setName("second");
        key.store();
        key.setName("third");
        key.store();
        assertEquals(List.of("third"), storage.getKeyNames());
    }

    @Test
    void keyStoreOpensFromAStream(@TempDir Path dir) throws Exception {
        FileStorageLoader.initFileStorages();
        String path = dir.resolve("keys.dat").toString();
        FileStorage created = FileStorageLoader.getFileStorageOrCreate(path, null);
        created.generateKeypair();
        PrivateKey key = created.getGeneratedPrivateKey();
        key.setSystemName("Client bank");
        key.setKeypairId(42L);
        key.setName("director");
        key.store();
        try (InputStream in = new FileInputStream(path)) {
            assertEquals(List.of("director"), FileStorageLoader.getFileStorage(in, null).getKeyNames());
        }
    }
}
