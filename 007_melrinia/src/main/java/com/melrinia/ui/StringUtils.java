package com.melrinia.ui;

import java.util.Collection;
import java.util.Iterator;

/**
 * String helpers used by the exporters and content preparers. A null value counts as empty.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * True when the string holds at least one character that is not whitespace.
     */
    public static boolean hasText(String str) {
        return !isBlank(str);
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static String emptyIfNull(String str) {
        return nullToEmpty(str);
    }

    public static String orEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Joins the elements' string forms with the separator, in iteration order.
     */
    public static String join(Collection items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = items.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Pads the value's string form with spaces up to the template's length; a longer value is
     * kept whole.
     */
    public static String padRight(Object value, String template) {
        StringBuilder sb = new StringBuilder(orEmpty(value));
        while (sb.length() < template.length()) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * "Surname Name Patronymic" becomes "Surname N.P."; a single word is returned as it is.
     */
    public static String getInitials(String fullName) {
        if (isBlank(fullName)) {
            return "";
        }
        String[] words = fullName.trim().split("\\s+");
        StringBuilder sb = new StringBuilder(words[0]);
        for (int i = 1; i < words.length; i++) {
            sb.append(i == 1 ? " " : "").append(words[i].charAt(0)).append('.');
        }
        return sb.toString();
    }

    /**
     * Trims a number written as text and drops a fraction made only of zeros ("2021.0" gives
     * "2021").
     */
    public static String trimNumber(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        int dot = trimmed.indexOf('.');
        if (dot >= 0 && trimmed.substring(dot + 1).replace("0", "").length() == 0) {
            trimmed = trimmed.substring(0, dot);
        }
        return trimmed;
    }
}
