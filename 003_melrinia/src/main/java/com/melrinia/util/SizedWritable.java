package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Тело запроса, длина которого известна до записи (например, multipart-пакет синхронизации).
 */
public interface SizedWritable {

    void writeTo(OutputStream stream) throws IOException;

    int size();
}
