/*
 * Name-to-value criteria map, sorted by key in case-sensitive order; set returns this so that
 * criteria can be chained.
 */
package com.melrinia.imp.core.content;

import java.util.TreeMap;

public class InfFilter extends TreeMap<String, String> {

    public InfFilter() {
    }

    public InfFilter(String name, String value) {
        put(name, value);
    }

    public InfFilter set(String name, String value) {
        put(name, value);
        return this;
    }

}
