package com.melrinia.util;

/**
 * Проверка и сравнение значений.
 *
 */
public interface ValueMatcher
{
    /**
     * Check if the value matches for a current condition.
     */
    public boolean accepts(Object p1);

    /**
     * Check for end of data condition.
     *
     * @param object a value.
     */
    public boolean isEnd(Object object);

    /**
     * Check if the object is set.
     */
    public boolean isSet(Object value);

    /**
     * Check if the object is TRUE.
     */
    public boolean isTrue(Object object);

    /**
     * Check if the object is FALSE.
     */
    public boolean isFalse(Object object);

    /**
     * Compare two values.
     *
     * @param value1 first value
     * @param value2 second value
     *
     * @return the comparison result
     */
    public int compareValues(Object value1, Object value2);
}
