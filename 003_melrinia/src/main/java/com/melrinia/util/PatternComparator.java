/*
 * Item comparator that ignores the first item and reports whether the pattern occurs anywhere in
 * the second item's text. It uses find, so a partial match is enough.
 */
package com.melrinia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternComparator extends ItemComparator {
    private Pattern pattern;

    public PatternComparator(Pattern aPattern) {
        pattern = aPattern;
    }

    public boolean compare(Element2 item1, Element2 item2) {
        Matcher matcher = pattern.matcher(item2.getText());
        return matcher.find();
    }

    public String toString() {
        return String.format(":matches(%s", pattern);
    }
}
