/*
 * Provides a static helper that returns a copy of an array without the element at a given index;
 * the private constructor prevents instantiation.
 */
package com.melrinia.sinker.util;

import java.lang.reflect.Array;

/**
 * Утилиты для массивов.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Удаляет элемент массива по указанному индексу.
     */
    public static Object[] remove(Object[] array, int idx) {
        int len = Array.getLength(array);
        if ((idx < 0) || (idx >= len)) {
            throw new IndexOutOfBoundsException("Index: " + idx + ", Length: " + len);
        } else {
            // The copy uses the input's runtime component type, so a String[] in gives a String[]
            // out. Removing index 1 from [a, b, c] copies a, then c after it, giving [a, c].
            Object[] dest = (Object[])Array.newInstance(array.getClass().getComponentType(), len - 1);
            System.arraycopy(array, 0, dest, 0, idx);
            if (idx < (len - 1)) {
                System.arraycopy(array, idx + 1, dest, idx, len - idx - 1);
            }
            return dest;
        }
    }

}
