/*
 * Selector matching an element that has the stored class name, ignoring the root argument;
 * toString renders it as .name.
 */
package com.melrinia.util;

public final class ClassSelector
extends ItemComparator {
    private String className;

    public ClassSelector(String string) {
        this.className = string;
    }

    @Override
    public boolean compare(Element2 root, Element2 element) {
        return element.hasClass(this.className);
    }

    @Override
    public String toString() {
        return String.format(".%s", this.className);
    }
}
