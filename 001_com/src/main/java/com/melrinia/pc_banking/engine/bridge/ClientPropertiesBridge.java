package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.security.AppStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Настройки рабочего места (размер окна, последняя папка сохранения), хранятся в
 * workspace/client.properties.
 */
@Bridge
public class ClientPropertiesBridge {
    private static ClientPropertiesBridge instance;

    private final File file;
    private final Properties properties = new Properties();

    private ClientPropertiesBridge(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new RuntimeException("Ошибка чтения настроек " + file, e);
            }
        }
    }

    public static synchronized ClientPropertiesBridge getInstance() {
        if (instance == null) {
            instance = new ClientPropertiesBridge(AppStore.currentAppStore().getAppFile("workspace/client.properties"));
        }
        return instance;
    }

    @BridgeMethod
    public synchronized String getClientProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * With save set the settings are written to the file at once.
     */
    @BridgeMethod
    public synchronized void setClientProperty(String name, String value, boolean save) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
        if (save) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            } catch (IOException e) {
                throw new RuntimeException("Ошибка записи настроек " + file, e);
            }
        }
    }

    public Double getDoubleProperty(String name) {
        String value = getClientProperty(name);
        return value == null ? null : Double.valueOf(value);
    }
}
