package com.melrinia.util.transaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Двоичное содержимое команды (байты или файл) с его свойствами; getData каждый раз открывает
 * содержимое заново.
 */
public class BinaryData {
    private final byte[] bytes;
    private final File file;
    private final Properties properties;

    public BinaryData(byte[] bytes, Properties properties) {
        this.bytes = bytes;
        this.file = null;
        this.properties = properties != null ? properties : new Properties();
    }

    public BinaryData(File file, Properties properties) {
        this.bytes = null;
        this.file = file;
        this.properties = properties != null ? properties : new Properties();
    }

    public long getLength() {
        return bytes != null ? bytes.length : file.length();
    }

    public InputStream getData() {
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public Enumeration<?> propertyNames() {
        return properties.propertyNames();
    }
}
