/*
 * Picks the charset for reading an import file in one of two ways, chosen by FileType. For XML it
 * reads the encoding named in the XML declaration, falling back to the configured default when
 * none is declared or the JVM does not support it. For 1C files it scans the first few lines for a
 * marker word and throws instead of falling back. Each call reopens the file, so the detector
 * keeps only the file and the default charset between calls.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.io.LimitedInputStream;
import com.melrinia.imp.core.utils.ImportUtils;
import com.sun.org.apache.xerces.internal.impl.PropertyManager;
import com.sun.org.apache.xerces.internal.impl.XMLStreamReaderImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import javax.xml.stream.XMLStreamReader;

public class EncodingDetector {

    //=======================================================================================
    //=== PROPERTIES ========================================================================
    //=======================================================================================

    private static final int READ_ENCODING_LINE_COUNT_LIMIT_1C = 10;
    /**
     * Passed as the limit to LimitedInputStream, so together with the line limit the 1C scan looks
     * only at the head of the file.
     */
    private static final int READ_ENCODING_BYTE_COUNT_LIMIT_1C = 150;

    private final File file;
    private final Charset defaultEncoding;

    //=======================================================================================
    //=== CONSTRUCTORS  =====================================================================
    //=======================================================================================

    /**
     * @see #EncodingDetector(File, String)
     */
    public EncodingDetector(File file) {
        // Delegates with ImportUtils.DEFAULT_ENCODING, so only the XML path can ever return that
        // charset.
        this(file, ImportUtils.DEFAULT_ENCODING);
    }

    /**
     * Используется если кодировку не удалось определить
     *
     * @param file            Файл, кодировку которого нужно определить
     * @param defaultEncoding Кодировка по умолчанию. Если кодировку не удалось определить, используется она
     */
    public EncodingDetector(File file, String defaultEncoding) {
        this.file = file;
        // Charset.forName runs here, so an unknown default name fails when the detector is built
        // rather than on first detection.
        this.defaultEncoding = Charset.forName(defaultEncoding);
    }

    //=======================================================================================
    //=== METHODS ===========================================================================
    //=======================================================================================

    /**
     * Определяет кодировку файла
     *
     * @param fileType Тип файла
     * @return Charset
     */
    public Charset getEncoding(FileType fileType) throws Exception {
        // A null fileType throws NullPointerException at this switch; the default branch covers
        // any constant without a strategy.
        switch (fileType) {
            case _1C:
                return get1CEncoding();
            case XML:
                return getXmlEncoding();
            default:
                throw new ImportCoreException("Неизвестный тип файла");
        }
    }

    /**
     * Определяет кодировку файла
     *
     * @return Charset
     */
    private Charset getXmlEncoding() throws Exception {
        // InputStreamReader gets no charset, so the prolog is decoded with the platform default
        // after ImportUtils.skipBom has processed the stream's start.
        try (InputStreamReader isr = new InputStreamReader(
                ImportUtils.skipBom(new FileInputStream(file)))) {
            // контекст чтения (1)
            XMLStreamReader reader = new XMLStreamReaderImpl(isr, new PropertyManager(new PropertyManager(1)));
            // Returns the encoding named in the XML declaration, or null when the declaration
            // omits it. The reader is closed right away because nothing past the prolog is needed.
            String enc = reader.getCharacterEncodingScheme();
            reader.close();
            if (enc != null) {
                // A name the JVM does not support falls through to the default instead of failing
                // the import.
                try {
                    return Charset.forName(enc);
                } catch (UnsupportedCharsetException ignored) {}
            }
            return defaultEncoding;
        }
    }

    /**
     * Определяет кодировку файла
     *
     * @return Charset
     * @throws IOException Ошибка чтения исходного файла
     */
    private Charset get1CEncoding() throws IOException {
        try (BufferedReader fileBuffer =
                     new BufferedReader(
                             new InputStreamReader(
                                     new LimitedInputStream(
                                             new FileInputStream(file),
                                             READ_ENCODING_BYTE_COUNT_LIMIT_1C)))) {
            String line = fileBuffer.readLine();
            int lineCount = 0;

            // The post-increment lets at most 10 lines be checked; a null line at the end of the
            // limited stream stops the loop sooner.
            while (line != null && lineCount++ < READ_ENCODING_LINE_COUNT_LIMIT_1C) {
                // Upper-casing and trimming make the match case-insensitive and ignore blanks at
                // the ends. So a line ending in "Windows" maps to Cp1251 and one ending in "dos"
                // maps to Cp866, with WINDOWS tested first.
                String upperCase = line.toUpperCase().trim();
                if (upperCase.endsWith("WINDOWS")) {
                    return Charset.forName("Cp1251");
                } else if (upperCase.endsWith("DOS")) {
                    return Charset.forName("Cp866");
                }
                line = fileBuffer.readLine();
            }

            // Reached when no scanned line ends with either marker; the default encoding is never
            // used for 1C files.
            throw new ImportException("Некорректный формат файла 1С: отсутствует кодировка файла");
        }
    }

    /**
     * Тип файла
     */
    public enum FileType {
        /**
         * Each constant selects one detection strategy in getEncoding.
         */
        XML, _1C;
    }
}
