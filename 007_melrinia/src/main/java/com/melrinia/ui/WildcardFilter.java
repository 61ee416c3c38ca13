/*
 * Matches file names against a pattern in which ? stands for one character and * for any run of
 * characters. Case is ignored by default: the pattern is lowercased once in the constructor and
 * the name on every call to accept.
 */
package com.melrinia.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

public class WildcardFilter implements FilenameFilter {
    private String pattern;

    private boolean ignoreCase;

    public WildcardFilter(String pattern) {
        this(pattern, true);
    }

    public WildcardFilter(String pattern, boolean ignoreCase) {
        if (ignoreCase) {
            pattern = pattern.toLowerCase();
        }
        this.pattern = pattern;
        this.ignoreCase = ignoreCase;
    }

    public boolean accept(File dir, String name) {
        if (ignoreCase)
            name = name.toLowerCase();

        // Delimiters come back as tokens, so *.txt splits into * and .txt, and position counts how
        // much of the name is matched so far.
        StringTokenizer tokenizer = new StringTokenizer(pattern, "?*", true);
        int position = 0;

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            if (token.equals("*")) {
                if (!tokenizer.hasMoreTokens()) {
                    return true;
                }

                String next = tokenizer.nextToken();
                // A literal after the last * is found with lastIndexOf so it can match at the end:
                // for *.txt and a.txt it is found at 1, position becomes 5, the name's length, and
                // the name is accepted.
                int found = tokenizer.hasMoreTokens() ? name.indexOf(next, position)
                        : name.lastIndexOf(next);
                if (found < position) {
                    return false;
                }
                position = found + next.length();
            } else if (token.equals("?")) {
                if (position == name.length()) {
                    return false;
                }
                position++;
            } else {
                if ((position + token.length()) > name.length()
                        || !name.startsWith(token, position)) {
                    return false;
                }
                position += token.length();
            }
        }

        // A match needs the whole name consumed; a trailing * has already returned true.
        if (position == name.length()) {
            return true;
        } else {
            return false;
        }
    }
}
