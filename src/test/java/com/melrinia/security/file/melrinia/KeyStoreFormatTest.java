package com.melrinia.security.file.melrinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.gepard.CryptoFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class KeyStoreFormatTest {

    private static final byte[] PASSWORD = "Secret-17".getBytes(StandardCharsets.US_ASCII);

    private static byte[] store(byte[] keys) throws IOException {
        CryptoFactory.useInstance("std");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KeyStoreFormat.write(out, keys, PASSWORD);
        return out.toByteArray();
    }

    @Test
    void keyStoreWrittenWithPasswordOpensWithIt() throws IOException {
        byte[] keys = "[keys]\nalias=director\nkey=0123456789abcdef\n".getBytes(StandardCharsets.US_ASCII);
        byte[] stored = store(keys);
        assertTrue(KeyStoreFormat.canOpen(stored, PASSWORD));
        assertArrayEquals(keys, KeyStoreFormat.readBody(stored, PASSWORD));
    }

    @Test
    void wrongPasswordAndDamagedBodyAreRefused() throws IOException {
        byte[] stored = store("alias=director".getBytes(StandardCharsets.US_ASCII));
        byte[] wrong = "Secret-18".getBytes(StandardCharsets.US_ASCII);
        assertFalse(KeyStoreFormat.canOpen(stored, wrong));
        assertThrows(IOException.class, () -> KeyStoreFormat.readBody(stored, wrong));

        stored[stored.length - 6] ^= 0x01;
        IOException damaged = assertThrows(IOException.class, () -> KeyStoreFormat.readBody(stored, PASSWORD));
        assertEquals("Body checksum error", damaged.getMessage());
    }
}
