package com.melrinia.imp.core.converter.dictionary;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wraps dictionary content and makes iterators that substitute field values into each entry's
 * value, producing "key=value" strings in map order.
 */
public class DictionaryPattern {

    //=======================================================================================
    //=== PROPERTIES ========================================================================
    //=======================================================================================

    private final Map<String, String> content;

    //=======================================================================================
    //=== CONSTRUCTORS  =====================================================================
    //=======================================================================================

    /**
     * @param content См. {@link Dictionary#getContent()}
     */
    public DictionaryPattern(Map<String, String> content) {
        this.content = content;
    }

    //=======================================================================================
    //=== METHODS ===========================================================================
    //=======================================================================================

    /**
     * Возвращает итератор для работы с {@link DictionaryPattern#content}
     * <p>
     * В качестве переменных подставляет значение поля по <i>индексу</i>:
     * {@code ${index}} -> {@code fields[index]}
     *
     * @param fields Значения полей string:value
     * @return Итератор, с помощью которого будет проверяться то или иное значение ключа/имени поля
     */
    public Iterator<String> applyByIndex(List<String> fields) {
        // Each call makes a fresh iterator over the same map; the map must not be structurally
        // changed while one is in use.
        return new IndexPatternIterator(content.entrySet().iterator(), fields);
    }

    /**
     * Возвращает итератор для работы с {@link DictionaryPattern#content}
     * <p>
     * В качестве переменных подставляет значение поля по <i>имени</i>:
     * {@code ${name}} -> {@code fields[fieldN]}
     *
     * @param fields     Значения полей string:value
     * @param fieldNames Имена полей string:name
     * @return Итератор, с помощью которого будет проверяться то или иное значение ключа/имени поля
     */
    public Iterator<String> applyByNames(List<String> fields, Map<String, Integer> fieldNames) {
        // Substitution is by name: fieldNames maps a name to an index into fields, and unknown
        // names become an empty string.
        return new NamePatternIterator(content.entrySet().iterator(), fields, fieldNames);
    }
}
