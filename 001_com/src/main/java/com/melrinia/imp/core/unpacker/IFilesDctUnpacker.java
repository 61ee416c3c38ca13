/*
 * Copies every entry of a ZIP stream into its own temporary file under the flow's temp folder,
 * then reads the start of that file as a dictionary header. Each file whose header gives a
 * Content-Type and a known Import-Format is added to a map keyed by content type. After the loop,
 * that map becomes one ImportDictionary, stored in the flow under the format of the first
 * recognized file. Entry count and total bytes are checked while streaming; going over either
 * limit calls the matching callback and returns 0 without storing anything. Implementers supply
 * only the two limit callbacks.
 */
package com.melrinia.imp.core.unpacker;

import com.melrinia.imp.core.converter.dictionary.DictionaryParser;
import com.melrinia.imp.core.io.LineIterator;
import com.melrinia.imp.core.objects.ImportDictionary;
import com.melrinia.imp.core.objects.ImportFileItem;
import com.melrinia.imp.core.objects.ImportFlow;
import com.melrinia.imp.core.objects.ImportFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public interface IFilesDctUnpacker {

    /**
     * Serves as the copy buffer size and as the byte limit passed to LineIterator when reading
     * headers.
     */
    final static int READ_HEADER_BYTE_COUNT_LIMIT = 1024;

    /**
     * Что делать в случае ошибки: размер Dct-файла превышен
     */
    void onDctFileSizeLimit();

    /**
     * Что делать в случае ошибки: количество Dct-файлов превышено
     */
    void onMaxDctFileCountLimit();

    /**
     * Разархивация ZIP-потока
     *
     * @param zis             ZIP-поток
     * @param maxFileCount    максимальное количество файлов
     * @param maxFileSize     максимальный суммарный размер файлов
     * @param flow            поток импорта, в который сохраняется словарь
     * @return количество распознанных Dct-файлов
     */
    default int unpack(ZipInputStream zis, int maxFileCount, final int maxFileSize, ImportFlow flow) throws Exception {
        int filesCount = 0;
        int countDctFiles = 0;

        File tmpDir = new File(flow.getTempFolder());

        final Map<String, ImportFileItem> typeFileMap = new HashMap<String, ImportFileItem>();
        ImportFormat defaultFormat = ImportFormat.UNKNOWN;

        ZipEntry zipEntry;
        // The count runs across all entries, so maxFileSize caps their total size: with a limit of
        // 2048, two 1500-byte entries fail while the second is copied.
        int written = 0;
        while ((zipEntry = zis.getNextEntry()) != null) {

            // The pre-increment counts the entry just opened, so with maxFileCount 3 the fourth
            // entry triggers the callback.
            if (++filesCount > maxFileCount) {
                onMaxDctFileCountLimit();
                return 0;
            }

            String name = zipEntry.getName();
            // Backslash separators become forward slashes, so entry names look the same whichever
            // separator the archive used.
            name = name.replace("\\", "/");

            // A temp file is created for every entry, even one whose header later turns out not to
            // be recognized.
            File tempFile = File.createTempFile("import", null, tmpDir);
            try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {

                int location; //количество считанных байт
                byte[] buffer = new byte[READ_HEADER_BYTE_COUNT_LIMIT];
                while (true) {
                    location = zis.read(buffer, 0, READ_HEADER_BYTE_COUNT_LIMIT);

                    if (location == -1) {
                        break;
                    }
                    // The check runs before the chunk is written, so the bytes on disk never go
                    // past maxFileSize.
                    if (written + location > maxFileSize) {
                        onDctFileSizeLimit();
                        return 0;
                    }
                    fileOutputStream.write(buffer, 0, location);
                    written += location;
                }
            }

            // The header is decoded as the Cp1251 (windows-1251) charset.
            try (final LineIterator headerLines = new LineIterator(tempFile, "Cp1251", READ_HEADER_BYTE_COUNT_LIMIT);) {
                DictionaryParser parser = new DictionaryParser(name);
                final Map<String, String> headers = parser.parseHeader(headerLines, false);

                final String typeFile = headers.get("Content-Type");
                final ImportFormat headerFormat = ImportFormat.getByString(headers.get("Import-Format"));

                if (typeFile != null && headerFormat != ImportFormat.UNKNOWN) {

                    // The first recognized format wins; later files with another format still go
                    // into the same map under their own content type.
                    if (defaultFormat == ImportFormat.UNKNOWN) {
                        defaultFormat = headerFormat;
                    }

                    // A repeated content type replaces the earlier entry, but both are counted, so
                    // the returned count can exceed the map size.
                    typeFileMap.put(typeFile, new ImportFileItem(name, tempFile));

                    countDctFiles++;
                }
            }
            zis.closeEntry();
        }

        // If no entry was recognized, the flow is left unchanged and 0 is returned.
        if (defaultFormat != ImportFormat.UNKNOWN) {
            Map<ImportFormat, ImportDictionary> formatImportDictionaryMap = flow.getDctImportDictionaryMap();
            ImportDictionary dictionary = new ImportDictionary(typeFileMap);
            // This replaces any dictionary the flow already held for the same format.
            formatImportDictionaryMap.put(defaultFormat, dictionary);
        }
        return countDctFiles;
    }
}
