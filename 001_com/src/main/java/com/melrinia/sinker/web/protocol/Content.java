package com.melrinia.sinker.web.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of an answer: string fields in the order they were put.
 */
public class Content extends LinkedHashMap<String, String> {

    public Content() {
    }

    public Content(Map<String, String> fields) {
        super(fields);
    }
}
