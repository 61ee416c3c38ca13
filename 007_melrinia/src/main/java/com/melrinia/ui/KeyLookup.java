package com.melrinia.ui;

/**
 * Интерфейс, предназначенный для валидации и поиска текстового представления
 * идентификатора (ключа).
 */
public interface KeyLookup {

    /**
     * Возвращает текстовое представление идентификатора (ключа) полученнного в качестве параметра.
     *
     * @param keyValue Идентификатор (ключ) объекта
     * @return Текстовое представление ключа
     */
    public String getNameById(long keyValue);

    /**
     * Reports whether the key is known, for validation before lookup.
     */
    public boolean containsId(long id);

}
