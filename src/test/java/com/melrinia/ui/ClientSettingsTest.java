package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's settings as AppContext2 keeps them (table layouts, window sizes): written encrypted
 * to ~/.iBank2 and read back by the next run for the same user and bank; a value set for one
 * user on this machine is not another user's.
 */
class ClientSettingsTest {

    @TempDir
    File home;

    @Test
    void settingsAreSavedEncryptedAndReadBack() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            SettingsStore store = new SettingsStore("Ivanov", "bank1");
            store.load();
            store.initMachineId();
            store.put("payments", "1;2;3");
            store.setValue("payments_size", "800x600");
            store.save();
            String file = new String(Files.readAllBytes(new File(home, ".iBank2").toPath()), "ISO-8859-1");
            assertFalse(file.contains("payments"), "the file is encrypted");

            SettingsStore next = new SettingsStore("ivanov", "BANK1");
            next.load();
            next.initMachineId();
            assertEquals("1;2;3", next.getValue("payments"));
            assertEquals("800x600", next.getValue("payments_size"));

            SettingsStore other = new SettingsStore("petrov", "bank1");
            other.load();
            other.initMachineId();
            assertEquals("1;2;3", other.getValue("payments"), "put also keeps the bank's value");
            assertNull(other.getValue("payments_size"));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
