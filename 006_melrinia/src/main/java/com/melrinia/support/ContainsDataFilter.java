/*
 * Matches elements whose data, after TextUtil normalization, contains the filter value.
 */
package com.melrinia.support;

/**
 *  Filter for :containsData(x).
 */
public final class ContainsDataFilter extends PropertyFilter {
    private final String value;

    public ContainsDataFilter(String value) {
        // The value is normalized once here, so each match only normalizes the element's data.
        this.value = TextUtil.normalize(value);
    }

    @Override
    public boolean matches(Element parent, Element context) {
        return TextUtil.normalize(context.data()).contains(value);
    }

    @Override public String toString() {
        return String.format(":containsData(%s)", value);
    }
}
