package com.melrinia.sinker.update;

import com.melrinia.pc_banking.security.AppStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/**
 * Общие операции действий обновления.
 */
public final class UpdateUtils {
    private UpdateUtils() {
    }

    /**
     * Атрибуты текущего элемента XML: имя - значение.
     */
    public static Map<String, String> getAttributesMap(XMLStreamReader reader) {
        Map<String, String> attributes = new HashMap<>();
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
        return attributes;
    }

    /**
     * Файлы клиентских баз в папке db: все *.odb, кроме общих iBank.odb и claddr.odb; null, если
     * папки нет.
     */
    public static File[] getClientDbFiles(AppStore store) {
        return store.getAppFile("db").listFiles(file -> file.isFile()
                && file.getName().toLowerCase().endsWith(".odb")
                && !file.getName().equalsIgnoreCase("iBank.odb")
                && !file.getName().equalsIgnoreCase("claddr.odb"));
    }
}
