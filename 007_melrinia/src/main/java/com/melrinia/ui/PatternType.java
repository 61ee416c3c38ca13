package com.melrinia.ui;

/**
 * Типы шаблонов.
 */
public enum PatternType
{
    /**
     * Регулярное выражение типа GLOB.
     */
    GLOB_REGEXP,

    /**
     * Выражение в виде набора ключевых слов.
     */
    KEYWORDS
    ;
}
