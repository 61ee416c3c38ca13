package com.melrinia.util;

/** Object attribute inequality (a!=b) constraint.
 * The attribute value must not equal the specified value,
 * ignoring case, for the constraint to match. */
public final class NotEqualsCondition extends AttributeSelector {

    public NotEqualsCondition(String name, String value) {
        super(name, value);
    }

    @Override
    public boolean matches(Element2 expr, Element2 in) {
        // A missing attribute (null) never equals value, so it counts as a match.
        return !value.equalsIgnoreCase(in.getAttribute(name));
    }

    @Override
    public String toString() {
        return String.format("[%s!=%s]", name, value);
    }
}
