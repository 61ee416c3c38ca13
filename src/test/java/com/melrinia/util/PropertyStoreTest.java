package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class PropertyStoreTest {

    @Test
    void aValueWithALineBreakIsStoredAndLoadedBack() throws Exception {
        PropertyStore store = new PropertyStore();
        store.setProperty("address", "Main st. 1\nKyiv");
        store.setProperty("name", "Bank");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out);

        PropertyStore loaded = new PropertyStore();
        loaded.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Main st. 1\nKyiv", loaded.getProperty("address"));
        assertEquals("Bank", loaded.getProperty("name"));
    }
}
