/*
 * Tests whether a name contains the pattern anywhere, with each '*' in the pattern matching
 * exactly one arbitrary character; the object passed in must be a String.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;

class WildcardNameFilter implements Predicate {

    final DataLoader owner;

    private String       pattern;

    public WildcardNameFilter(DataLoader owner, String pattern) {
        this.owner = owner;
        this.pattern = pattern;
    }

    @Override
    public boolean matches(Object source) {
        String name = (String) source;
        if (pattern.length() > name.length()) {
            return false;
        }
        int pos = 0;
        boolean match = true;
        // Slides the pattern along the name: "a*c" fails at position 0 of "xabcz" and matches at
        // position 1. An empty pattern always matches.
        while (pattern.length() <= name.length() - pos) {
            match = true;
            for (int i = 0; i < pattern.length(); i++)
                if (pattern.charAt(i) != '*' && pattern.charAt(i) != name.charAt(pos + i)) {
                    match = false;
                    break;
                }
            if (match) {
                return match;
            }
            pos++;
        }
        return false;
    }
}
