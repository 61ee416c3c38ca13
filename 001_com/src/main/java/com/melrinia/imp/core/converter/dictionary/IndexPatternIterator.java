package com.melrinia.imp.core.converter.dictionary;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Walks dictionary entries and yields "key=substituted value". Variables are ${N} with one or two
 * digits, 0 to 99; subclasses change how a variable maps to an index.
 */
class IndexPatternIterator implements Iterator<String> {

    //=======================================================================================
    //=== PROPERTIES ========================================================================
    //=======================================================================================

    /**
     * Паттерны
     */
    private final Iterator<Map.Entry<String, String>> patterns;
    /**
     * Имена/значение полей
     */
    private final List<String> values;

    //=======================================================================================
    //=== CONSTRUCTORS  =====================================================================
    //=======================================================================================

    IndexPatternIterator(Iterator<Map.Entry<String, String>> patterns, List<String> values) {
        this.patterns = patterns;
        this.values = values;
    }

    //=======================================================================================
    //=== METHODS ===========================================================================
    //=======================================================================================

    /**
     * @return Есть ли еще паттерны для подстановки?
     */
    @Override
    public boolean hasNext() {
        return patterns.hasNext();
    }

    /**
     * @return Следующий паттерн, в который будут подставлены значения полей, либо null
     */
    @Override
    public String next() {
        if (!patterns.hasNext()) {
            // Returns null instead of throwing NoSuchElementException when exhausted.
            return null;
        }

        Map.Entry<String, String> entry = patterns.next();
        String key = entry.getKey();
        String value = entry.getValue();

        // Fast path: the whole value is one variable, so parsing the pattern is skipped. For
        // example, key "A" with "${2}" and fields [x,y,z] gives "A=z".
        int index = getFastIndex(value);
        if (index != -1) { //${N} -> fields[N]
            String fieldValue = getValue(index);
            StringBuilder sb = new StringBuilder(key.length() + fieldValue.length() + 2);
            sb.append(key)
                    .append('=')
                    .append(fieldValue);
            return sb.toString();
        }

        // The extra 22 is only an initial capacity guess; StringBuilder grows as needed.
        StringBuilder sb = new StringBuilder(key.length() + 22);
        sb.append(key)
                .append('=');
        appendValueByPattern(value, sb);
        return sb.toString();
    }

    /**
     * Удаление не поддерживается.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Method 'remove' is unsupported");
    }

    /**
     * @return Текущее значение поля. Если {@link #values} пуст или индекс больше его длины, возвращается пустая строка
     */
    private String getValue(int index) {
        // Out-of-range indexes, including -1 from an unrecognised variable, and null fields give
        // an empty string.
        if (index >= 0 && index < values.size()) {
            String result = values.get(index);
            return result == null ? "" : result;
        }
        return "";
    }

    /**
     * Используется если {@code pattern} == {@code ${N}}, где {@code N} -- одна или две цифры.
     *
     * @param pattern Паттерн
     * @return Индекс поля если это быстрый вызов ({@code ${N}}), иначе -1
     */
    protected int getFastIndex(String pattern) {
        if (pattern.length() == 4 &&
                pattern.charAt(0) == '$' &&
                pattern.charAt(1) == '{' &&
                Character.isDigit(pattern.charAt(2)) &&
                pattern.charAt(3) == '}') {
            // Character.isDigit also accepts non-ASCII digits, which give indexes outside 0-9;
            // getValue then returns an empty string.
            return pattern.charAt(2) - '0';
        } else if (pattern.length() == 5 &&
                pattern.charAt(0) == '$' &&
                pattern.charAt(1) == '{' &&
                Character.isDigit(pattern.charAt(2)) &&
                Character.isDigit(pattern.charAt(3)) &&
                pattern.charAt(4) == '}') {
            return (pattern.charAt(2) - '0') * 10 + (pattern.charAt(3) - '0');
        }
        return -1;
    }

    /**
     * Подставляет значения полей в паттерн
     *
     * @param pattern Паттерн
     * @param sb      StringBuilder
     */
    private void appendValueByPattern(String pattern, StringBuilder sb) {
        int prevPosition = 0; // начало сегмента, не трогаем, просто записываем
        int beginPosition = -1; // позиция начала текущей переменной "${", либо -1
        char cur = 0;
        // Starts at 1 because "${" needs a preceding character. Only the latest "${" counts, so in
        // "${a${1}" the inner ${1} is substituted and "${a" is dropped.
        for (int curPosition = 1; curPosition < pattern.length(); curPosition++) {
            cur = pattern.charAt(curPosition);

            if ('{' == cur && '$' == pattern.charAt(curPosition - 1)) {
                beginPosition = curPosition - 1;
            }

            // A '}' with no open "${" is copied through literally; an unclosed "${" at the end is
            // copied by the tail append.
            if ('}' == cur && beginPosition >= 0) { //закрывающая скобка
                int keyLength = curPosition - beginPosition + 1;

                // An unrecognised variable such as ${x} is replaced by an empty string. For
                // example, "a${1}b" with fields [p,q] gives "aqb".
                int index = getFastIndex(pattern.substring(beginPosition, curPosition + 1));
                sb.append(pattern.substring(prevPosition, beginPosition))
                        .append(getValue(index));

                prevPosition = beginPosition + keyLength;
                beginPosition = -1;
            }
        }
        if (prevPosition < pattern.length()) {
            sb.append(pattern.substring(prevPosition, pattern.length()));
        }
    }
}
