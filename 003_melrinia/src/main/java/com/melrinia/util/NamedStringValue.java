/*
 * NamedValue built from a tag; create just calls the constructor.
 */
package com.melrinia.util;

class NamedStringValue extends NamedValue {
    NamedStringValue(String tag) {

        super(tag);
    }

    static NamedStringValue create(String tag) {
        return(new NamedStringValue(tag));
    }
}
