package com.melrinia.sinker.core;

/**
 * Таблицы для хранения: GLOSSARY, STANDARTDOCS. Их содержимое хранится сжатым в CLOB.
 * Класс позволяет извлекать запись из БД в целом.
 */
public class WebTexts extends JeevesOrm{
    /**
     * Данные со сжатым архивом
     */
    public String data;
}
