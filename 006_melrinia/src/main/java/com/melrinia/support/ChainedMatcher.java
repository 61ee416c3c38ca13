package com.melrinia.support;

import java.util.ArrayList;

/**
 * Matches a node only when a chain of filters matches it and its ancestors in turn.
 */
class ChainedMatcher extends PropertyFilter {
    final ArrayList matchers;
    int totalLength;

    public ChainedMatcher(PropertyFilter matcher) {
        matchers = new ArrayList();
        // The length starts at 2 and adds each matcher's own length. For example, matchers of
        // length 3 and 4 give 2+3+4 = 9.
        totalLength = 2;

        matchers.add(matcher);
        totalLength += matcher.getLength();
    }

    void add(PropertyFilter matcher) {
        matchers.add(matcher);
        totalLength += matcher.getLength();
    }

    @Override
    public boolean matches(PropertyNode root, PropertyNode candidate) {
        // The root itself never matches.
        if (candidate == root)
            return false;

        // the last matcher tests the candidate, each earlier one the next parent up
        for (int i=matchers.size()-1; i>=0; i--) {
            // Running out of parents before all matchers are used fails the match. For example,
            // two matchers tried on a direct child of a parentless node reach null on the second
            // pass.
            if (candidate == null)
                return false;

            if (!((PropertyFilter)matchers.get(i)).matches(root, candidate))
                return false;

            candidate = candidate.getParent();
        }

        return true;
    }

    @Override
    protected int getLength() {
        return totalLength;
    }

    @Override
    public String toString() {
        return StringBuilders.join(matchers, " > ");
    }
}
