package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;

import java.util.Map;

class CharacterFilter {

    private static final Map<String, String> EXTENDED_CHARS_REPLACEMENT_MAP = new InfFilter("№", "N")
            .<String,String>set("Ё", "Е")
            .<String,String>set("ё", "е");

    private static final Map<String, String> INCORRECT_CHARS_REPLACEMENT_MAP = new InfFilter("«", "\"")
            .<String,String>set("»", "\"")
            .<String,String>set("—", "-")
            .<String,String>set("–", "-");

    void replaceIncorrectValues(boolean strictRegionCode,
                                ImportDocument content) {

        for (final String tag : content.keySet()) {
            final String value = content.get(tag);
            if (value == null || value.isEmpty()) {
                continue;
            }
            final String correctValue = replaceIncorrectSymbols(strictRegionCode, value);
            content.put(tag, correctValue);
        }
    }

    private String replaceIncorrectSymbols(boolean strictRegionCode, String value) {
        String correctValue = value;
        if (!strictRegionCode) {
            for (final String symbol : EXTENDED_CHARS_REPLACEMENT_MAP.keySet()) {
                correctValue = correctValue.replace(symbol, EXTENDED_CHARS_REPLACEMENT_MAP.get(symbol));
            }
        }
        for (final String symbol : INCORRECT_CHARS_REPLACEMENT_MAP.keySet()) {
            correctValue = correctValue.replace(symbol, INCORRECT_CHARS_REPLACEMENT_MAP.get(symbol));
        }

        // всё, кроме переводов строк, печатного ASCII, кириллицы и знака номера, заменяется пробелом
        return correctValue.replaceAll("[^\\u000D\\u000A\\u0020-\\u007E\u0410-\u042f\u0430-\u044f\u0401\u0451\u2116]+", " ");
    }

}
