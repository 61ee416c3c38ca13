package com.melrinia.util;

import com.melrinia.ui.FieldPath;

/**
 * Case-insensitive HAS: the field matches when its upper-cased text contains the upper-cased
 * example.
 */
final class HasIgnoreCaseCondition extends HasCondition {

    HasIgnoreCaseCondition(FieldPath field) {
        super(field, 7);
    }

    @Override
    protected String normalize(String str) {
        return str.toUpperCase();
    }

    @Override
    public String toString() {
        return super.toString().replaceFirst(" HAS ", " hasIgnoreCase ");
    }
}
