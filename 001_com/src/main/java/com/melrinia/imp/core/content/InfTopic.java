/*
 * One reference record, held as a map whose keys compare case-insensitively, matched against
 * filters and read with a fallback default.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.utils.ImportUtils;

import java.util.TreeMap;

public class InfTopic extends TreeMap<String, String> {

    public InfTopic() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * An empty filter accepts any topic, even an empty one. Otherwise every filter key must exist
     * here with a value equal ignoring case, and null matches only null.
     */
    public boolean accept(InfFilter filter) {
        if (filter.isEmpty()) {
            return true;
        }

        if (isEmpty()) {
            return false;
        }

        for (String key : filter.keySet()) {
            if (!containsKey(key) ||
                    !equalsIgnoreCase(get(key), filter.get(key))) {
                return false;
            }
        }

        return true;
    }

    private boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * Returns the default when the stored value is missing or empty by ImportUtils.isEmpty.
     */
    public String get(String key, String defaultValue) {
        String value = get(key);
        return ImportUtils.isEmpty(value) ? defaultValue : value;
    }

}
