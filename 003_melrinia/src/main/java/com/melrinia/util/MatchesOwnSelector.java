/*
 * Matches an element when the pattern occurs in the element's own text; the root argument is
 * ignored.
 */
package com.melrinia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the: {@code :matchesOwn(regex)} pseudo-class.
 *
 */
public final class MatchesOwnSelector extends ElementEvaluator {

    private Pattern pattern;
    public MatchesOwnSelector(Pattern pattern) {
        this.pattern = pattern;
    }
    @Override
    public boolean matches(Element2 root, Element2 element) {
        String text = element.ownText();
        Matcher m = pattern.matcher(text);
        // find accepts a match anywhere in the text, so \d matches "Item 5" without having to
        // match the whole string.
        return m.find();

    }
    @Override
    public String toString() {
        return String.format(":matchesOwn(%s", pattern);
    }
}
