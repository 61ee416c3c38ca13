/*
 * A TreeMap of request parameters whose keys compare with String.CASE_INSENSITIVE_ORDER, so
 * "query" and "QUERY" name the same entry. The ThesaurusRequest constructor copies only the fields
 * that are not null, joining list fields with ';' and turning numbers into strings.
 */
package com.melrinia.sinker.web.protocol;

import com.melrinia.sinker.services.impl.reference.ThesaurusRequest;

import java.util.TreeMap;

public class RequestParam extends TreeMap<String, Object> {
    public RequestParam() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public RequestParam(ThesaurusRequest vo) {
        super(String.CASE_INSENSITIVE_ORDER);
        if (vo.getFields() != null) {
            put("FIELDS", String.join(";", vo.getFields()));
        }
        if (vo.getQuery() != null) {
            put("QUERY", vo.getQuery());
        }
        if (vo.getPageNumber() != null) {
            put("PAGE_NUMBER", String.valueOf(vo.getPageNumber()));
        }
        if (vo.getPageSize() != null) {
            put("PAGE_SIZE", String.valueOf(vo.getPageSize()));
        }
        if (vo.getSortingFields() != null) {
            put("SORTING_FIELDS", String.join(";", vo.getSortingFields()));
        }
    }

    public String getProperty(String name) {
        // The cast throws ClassCastException when the stored value is not a String; a missing key
        // returns null.
        return (String) get(name);
    }

    public String getProperty(String name, String defaultValue) {
        String v = getProperty(name);
        // The default applies both when the key is absent and when it is mapped to null.
        if (v == null) {
            v = defaultValue;
        }
        return v;
    }
}
