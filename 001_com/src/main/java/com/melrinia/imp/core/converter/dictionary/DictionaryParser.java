package com.melrinia.imp.core.converter.dictionary;

import com.melrinia.imp.core.converter.WordPair;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.io.LineIterator;
import com.melrinia.imp.core.objects.ImportFormat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a dictionary file: a header of 4 to 5 key/value lines, optionally ended by an empty line,
 * then body lines until end of file.
 */
public class DictionaryParser {

    private static final int MIN_HEADER_LINE_COUNT = 4; // 4 строки заголовка (можно до 5)
    private static final int MAX_HEADER_LINE_COUNT = 5;
    private static final List<String> DCTS_VALUES = Arrays.asList("DCT");
    private static final List<String> IMPORT_FORMAT_VALUES = Arrays.asList("CSV", "DBF");
    private static final List<String> FIRST_READ_LINE_VALUES = Arrays.asList("TRUE", "FALSE");

    private final String dictName;

    /**
     * @param dictName Название словаря. Используется только в тексте исключения
     */
    public DictionaryParser(String dictName) {
        this.dictName = dictName;
    }

    /**
     * Парсим словарь
     *
     * @param file         Файл словаря
     * @param encodingName Кодировка
     * @return Распарсеный и распакованный словарь
     * @throws IOException Если файл не удалось прочитать.
     * @throws ImportException Если в файле неверный формат. Например, ошибка синтаксиса, неверный импортироуемый тип документа, и т.д.
     */
    public Dictionary parse(File file, String encodingName) throws IOException {
        try (LineIterator iterator = new LineIterator(file, encodingName)) {
            Map<String, String> header = parseHeader(iterator, true);

            // Content-Type is only checked for presence and non-blank value, since no allowed list
            // is passed.
            String docType = checkAndGet("Content-Type", header, null);
            checkAndGet("Data-Type", header, DCTS_VALUES);
            String importFormatName = checkAndGet("Import-Format", header, IMPORT_FORMAT_VALUES);
            // The allowed-values check upper-cases the value, so "csv" passes here; getByString
            // receives the original case.
            ImportFormat format = ImportFormat.getByString(importFormatName);

            // Non-CSV formats always read the first line; First-String-Read is required only for
            // CSV.
            boolean firstStringRead = true;
            if (format == ImportFormat.CSV) {
                String firstReadLine = checkAndGet("First-String-Read", header, FIRST_READ_LINE_VALUES);
                // parseBoolean ignores case, so "True" and "TRUE" both give true.
                firstStringRead = Boolean.parseBoolean(firstReadLine);
            }

            Dictionary dictionary = new Dictionary();
            dictionary.setDocType(docType);
            dictionary.setFormat(format);
            dictionary.setFirstStringRead(firstStringRead);

            // считываем сам словарь, тело
            String nextLine;
            while (iterator.hasLine()) {
                nextLine = iterator.nextLine();
                // Body lines, empty ones included, go through WordPair.make; a later duplicate key
                // replaces an earlier one.
                WordPair pair = WordPair.make(nextLine);
                dictionary.add(pair.getKey(), pair.getValue());
            }

            return dictionary;
        }
    }

    /**
     * Парсим заголовок
     *
     * @param iterator        Словарь, который уже открыт для чтения с первой непрочитанной строки
     * @param checkHeaderSize Если размер заголовка не попадает в требуемый диапазон (см. {@link #MIN_HEADER_LINE_COUNT} и {@link #MAX_HEADER_LINE_COUNT}), выбросить {@link ImportException}
     * @return Заголовок
     * @throws IOException     Если файл не удалось прочитать.
     * @throws ImportException Если в файле неверный формат. Например, ошибка синтаксиса, неверный импортироуемый тип документа, и т.д.
     */
    public Map<String, String> parseHeader(LineIterator iterator, boolean checkHeaderSize) throws IOException {
        Map<String, String> header = new HashMap<>();

        int headerLineCounter = 0;
        String nextLine;
        // The counter increments even on the check that ends the loop. Reading 4 lines then a
        // blank gives 5; hitting the limit after 5 lines gives 6. A 4-line header without a blank
        // at end of file also gives 5.
        while (headerLineCounter++ < MAX_HEADER_LINE_COUNT
                && iterator.hasLine()
                && !(nextLine = iterator.nextLine()).isEmpty()) {
            WordPair headerLine = WordPair.make(nextLine);
            header.put(headerLine.getKey(), headerLine.getValue());
        }
        // Given the post-increment, 5 means 4 header lines and 6 means 5 header lines. Fewer than
        // 3 lines fails, and a count of 6 is also rejected when checked.
        if (headerLineCounter < MIN_HEADER_LINE_COUNT || headerLineCounter > MAX_HEADER_LINE_COUNT) {
            if (checkHeaderSize) {
                throw new ImportException("Словарь '" + dictName + "' имеет невалидный формат заголовка");
            }
        }

        return header;
    }

    private String checkAndGet(String fieldName, Map<String, String> header, List<String> allowedValues) {
        String result = header.get(fieldName);

        if (result == null) {
            throw new ImportException("Словарь '" + dictName + "' имеет невалидный формат заголовка: Отсутствует поле '" + fieldName + "'");
        }

        // A value of only spaces is treated as missing, but a non-blank value is returned
        // untrimmed.
        if (result.trim().isEmpty()) {
            throw new ImportException("Словарь '" + dictName + "' имеет невалидный формат заголовка: Отсутствует значение в поле '" + fieldName + "'");
        }

        // без списка допустимых значений значение не проверяется
        if (allowedValues != null && !allowedValues.isEmpty() && !allowedValues.contains(result.toUpperCase())) {
            throw new ImportException("Словарь '" + dictName + "' имеет невалидный формат заголовка: Неверное значение в поле '" + fieldName + "'");
        }

        return result;
    }
}
