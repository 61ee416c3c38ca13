package com.melrinia.util;

/**
 * Константы для строк
 */
public final class Tokens {
    /**
     * Пустая строка
     */
    public static final String EMPTY = "";
    
    /**
     * Тире
     */
    public static final String DASH = "-";
    
    /**
     * Префикс ключей
     */
    public static final String KEY_PREFIX = "jjd";
    
    /**
     * Закрытый конструктор
     */
    private Tokens() {}
}
