package com.melrinia.security.gepard;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Фильтр файлов для поиска временных файлов от нативных библиотек.
 */
class TempLibFilter implements FilenameFilter {

    private String prefix;

    /**
     * Создает фильтр с искомым префиксом для установки параметров поиска.
     * @param prefix префикс для поиска
     */
    public TempLibFilter(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Проверяет, начинается ли имя файла с префикса и оканчивается ли на ".tmp".
     * @param dir каталог, в котором находится файл.
     * @param name имя файла.
     * @return true, если файл подходит под условие поиска; false - в противном случае.
     */
    @Override
    public boolean accept(File dir, String name) {
        // The prefix is the library name, so temp copies of other libraries whose names start with
        // it are matched too.
        return name.startsWith(prefix) && name.endsWith(".tmp");
    }
}
