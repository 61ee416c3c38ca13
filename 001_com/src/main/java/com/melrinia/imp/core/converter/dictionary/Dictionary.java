package com.melrinia.imp.core.converter.dictionary;

import com.melrinia.imp.core.objects.ImportFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one parsed dictionary: header values plus key/value body lines. Content keeps insertion
 * order because it is a LinkedHashMap, so pattern iteration follows file order.
 */
public class Dictionary {

    /**
     * Тип документа (<b>"Content-Type"</b>)
     */
    private String docType;

    /**
     * Формат импорта (<b>"Import-Format"</b>)
     */
    private ImportFormat format;

    /**
     * <i>Нужно ли читать первую строку?</i> (<b>"First-String-Read"</b>)
     */
    private boolean firstStringRead;

    /**
     * Содержимое словаря: ключи + значения
     */
    private Map<String, String> content = new LinkedHashMap<>();

    /**
     * Заголовок (тип документа, формат, кодировка).
     *
     * @return Тип документа (<b>"Content-Type"</b>)
     */
    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    /**
     * Заголовок (тип документа, формат, кодировка).
     *
     * @return Формат импорта (<b>"Import-Format"</b>)
     */
    public ImportFormat getFormat() {
        return format;
    }

    public void setFormat(ImportFormat format) {
        this.format = format;
    }

    /**
     * Нужно ли читать первую строку CSV файла
     *
     * @return <i>Нужно ли читать первую строку CSV файла?</i> (<b>"First-String-Read"</b>)
     */
    public boolean isFirstStringRead() {
        return firstStringRead;
    }

    public void setFirstStringRead(boolean firstStringRead) {
        this.firstStringRead = firstStringRead;
    }

    /**
     * Строки словаря (ключ:значение).
     *
     * @return Содержимое словаря
     */
    public Map<String, String> getContent() {
        // Returns the live map, not a copy; changes made by callers are seen by every
        // DictionaryPattern built from it.
        return content;
    }

    /**
     * Добавляем строку в словарь
     *
     * @param key   Ключ
     * @param value Значение
     * @return Значение, которое уже было найдено по ключу
     */
    public String add(String key, String value) {
        // A repeated key overwrites the earlier value but keeps its original position in iteration
        // order; the replaced value is returned, or null for a new key.
        return content.put(key, value);
    }
}
