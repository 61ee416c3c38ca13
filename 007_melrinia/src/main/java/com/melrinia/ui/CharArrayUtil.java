/*
 * Overwrites every element of the given char array with the NUL character, in place.
 */
package com.melrinia.ui;

import java.util.Arrays;

public class CharArrayUtil {

    public static void clearChars(char[] chars) {
        Arrays.fill(chars, '\0');
    }
}
