/*
 * Element matcher that succeeds when the regex is found anywhere in an element's whole text, not
 * only when it matches all of it.
 */
package com.melrinia.support;

import java.util.regex.Pattern;

public final class WholeTextPatternMatcher
    extends ElementEvaluator {
    private final Pattern pattern;

    public WholeTextPatternMatcher(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean matches(HtmlElement root, HtmlElement element) {
        // find accepts a partial match, so the pattern "ab" matches the text "xaby".
        return pattern.matcher(element.getWholeText()).find();
    }

    @Override
    protected int getPriority() {
        // Fixed priority value of 8.
        return 8;
    }

    @Override
    public String toString() {
        return String.format(":matchesWholeText(%s)", pattern);
    }
}
