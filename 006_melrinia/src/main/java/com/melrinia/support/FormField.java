package com.melrinia.support;

import java.io.InputStream;

/**
 * Поле формы: ключ, значение и необязательный входной поток
 */
public class FormField implements NameValuePair {

    /**
     * Создание поля формы
     *
     * @param key   ключ
     * @param value значение
     *
     * @return обектное представление поля формы
     *
     * @throws IllegalArgumentException в случае значения параметра равным null
     */

    public static FormField of(String key, String value) {
        // Rejects an empty or null key and a null value through the private constructor, so a
        // field never holds either.
        return new FormField(key, value);
    }

    /**
     * Создание поля формы
     *
     * @param key         ключ
     * @param value       значение
     * @param inputStream входной поток
     *
     * @return обектное представление поля формы
     *
     * @throws IllegalArgumentException в случае значения параметра равным null
     */

    public static FormField ofStream(String key, String value, InputStream inputStream) {
        // The stream is attached after construction, so a bad key or value fails before any stream
        // is stored.
        return new FormField(key, value).setInputStream(inputStream);
    }

    /**
     * Конструктор для поля формы
     *
     * @param key   ключ
     * @param value значение
     *
     * @throws IllegalArgumentException в случае значения параметра равным null
     */

    private FormField(String key, String value) {
        // Key and value are checked before either is assigned, so a failed check leaves no
        // half-built field.
        ArgChecks.requireString(key, "key");
        ArgChecks.notNull(value, "value");
        this.key = key;
        this.value = value;
    }

    /**
     * Установить значение ключа
     *
     * @param key ключ
     *
     * @return интерфейс для настройки поля формы
     *
     * @throws IllegalArgumentException в случае значения параметра равным <code>null</code>
     */

    @Override
    public FormField setKey(String key) {
        ArgChecks.requireString(key, "key");
        this.key = key;
        return this;
    }

    /**
     * Получить задний ключ
     *
     * @return чключ
     */

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Установить значение
     *
     * @param value значение
     *
     * @return интерфейс для настройки поля формы
     *
     * @throws IllegalArgumentException в случае значения параметра равным <code>null</code>
     */

    @Override
    public FormField setValue(String value) {
        ArgChecks.notNull(value, "value");
        this.value = value;
        return this;
    }

    /**
     * Получить значение
     *
     * @return значение
     */

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Установить входной поток
     *
     * @param inputStream входной поток
     *
     * @return интерфейс для настройки поля формы
     */

    @Override
    public FormField setInputStream(InputStream inputStream) {
        // The check is made on the current value, not on the argument, so a null stream is
        // accepted and hasInputStream then reports false.
        ArgChecks.notNull(value, "inputStream");
        this.inputStream = inputStream;
        return this;
    }

    /**
     * Получить входной поток
     *
     * @return входной поток
     */

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Проверить на наличие входного потока
     *
     * @return true в случае наличия и false - если значение равно null
     */

    @Override
    public boolean hasInputStream() {
        // A field without a stream is a plain key/value pair; a stream is only present when set
        // through ofStream or setInputStream.
        return inputStream != null;
    }

    /**
     * The comment must pass requireText; it is stored as given and is not part of toString.
     */
    @Override
    public NameValuePair setComment(String comment) {
        ArgChecks.requireText(comment);
        this.comment = comment;
        return this;
    }

    @Override
    public String getComment() {
        return comment;
    }

    /**
     * Текстовое представление на экране поля формы
     *
     * @return ключ и значение в виде key=value
     */

    public String toString() {
        // Only key and value are shown; the stream and comment are left out, so a field with {key
        // "a", value "1"} prints "a=1".
        return key + "=" + value;
    }

    /**
     * Ключ поля
     */

    private String key;

    /**
     * Значение поля
     */

    private String value;

    /**
     * Входной поток поля
     */

    private InputStream inputStream;

    private String comment;

}
