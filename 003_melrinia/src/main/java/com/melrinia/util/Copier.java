package com.melrinia.util;

import java.io.File;
import java.io.IOException;

/**
 * Интерфейс для взаимодействия с классом, склеивающим файлы
 */
public interface Copier extends ReservedMarker {

    /**
     * Метод склеивания двух файлов
     * @param destFirst первый склеиваемый файл
     * @param destSecond второй склеиваемый файл
     * @param dstDestDat выходной файл
     * @throws IOException при ошибке ввода-вывода
     */
    void mergeFiles(File destFirst, File destSecond, File dstDestDat) throws IOException;
}
