package com.melrinia.sinker.update;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Папка с файлами обновления, из которой действия копируют файлы.
 */
public class UpdateStore {
    private final File folder;

    public UpdateStore(File folder) {
        this.folder = folder;
    }

    /**
     * Файл обновления по относительному пути; отсутствующий файл - ошибка.
     */
    public File getAndCheckResourceFile(String path) throws FileNotFoundException {
        File file = new File(folder, path);
        if (!file.isFile()) {
            throw new FileNotFoundException("Файл обновления '" + path + "' не найден в " + folder);
        }
        return file;
    }
}
