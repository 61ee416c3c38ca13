/*
 * Resolves dictionary pattern variables by field name instead of by position. It replaces only
 * getFastIndex, which IndexPatternIterator's next and its inline substitution both call. So a
 * whole-value "${sum}" and an embedded "${sum}" both look the name up in the names map, then read
 * the field at that index through the inherited value lookup.
 */
package com.melrinia.imp.core.converter.dictionary;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class NamePatternIterator extends IndexPatternIterator {

    //=======================================================================================
    //=== PROPERTIES ========================================================================
    //=======================================================================================

    private final Map<String, Integer> names;

    //=======================================================================================
    //=== CONSTRUCTORS  =====================================================================
    //=======================================================================================

    NamePatternIterator(Iterator<Map.Entry<String, String>> patterns, List<String> values, Map<String, Integer> fieldNames) {
        super(patterns, values);
        this.names = fieldNames;
    }

    //=======================================================================================
    //=== METHODS ===========================================================================
    //=======================================================================================

    /**
     * Используется если {@code pattern} == {@code ${name}}.
     *
     * @param pattern Паттерн
     * @return Индекс поля если это быстрый вызов ({@code ${name}}), иначе -1
     */
    @Override
    protected int getFastIndex(String pattern) {
        int length;
        // Length above 3 requires a non-empty name, so "${}" gives -1. Rejecting a second '$'
        // stops a value like "${a}-${b}" (which also starts with "${" and ends with '}') from
        // being read as one name; it goes to per-variable substitution instead.
        if ((length = pattern.length()) > 3 &&
                pattern.charAt(0) == '$' &&
                pattern.charAt(1) == '{' &&
                pattern.charAt(length - 1) == '}' &&
                pattern.indexOf('$', 1) == -1) {
            String key = pattern.substring(2, length - 1);
            Integer index;
            // With names {sum=2}, "${sum}" gives 2. "${7}" gives -1 unless "7" is itself a key,
            // because digits are not parsed here.
            if ((index = names.get(key)) != null) {
                return index;
            }
        }
        // A -1 ends up as an empty substitution, since the inherited value lookup returns "" for
        // any index outside the field list.
        return -1;
    }
}
