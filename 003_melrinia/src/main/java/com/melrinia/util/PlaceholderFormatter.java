package com.melrinia.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Replaces {0}, {1}, ... in the pattern with the arguments in order, every occurrence of each.
 */
class PlaceholderFormatter {
    private String  pattern;
    final ColoredReferenceValue  parent;

    /**
     * Constructor
     *
     * @param parent  parent object
     * @param pattern message pattern utilizing '{<num>}' placeholders
     */
    public PlaceholderFormatter(ColoredReferenceValue parent, String pattern) {
        this.parent = parent;
        this.pattern = pattern;
    }

    /**
     * @param args array of objects for substituting placeholders
     * @return string created from pattern and args
     */
    public String format(Vector args) {
        Enumeration it = args.elements();
        String result = pattern;   // just a reference -- String is immutable

        // Replacement runs per index on the updated text, so an argument containing "{2}" is
        // itself substituted when index 2 is processed.
        for (int k = 0; it.hasMoreElements(); k++) {
            String val = it.nextElement().toString();   // replacement in {k} place
            StringBuffer sb = new StringBuffer();
            // replace placeholder with its respective argument
            String match = '{' + Integer.toString(k) + '}';
            int idx = result.indexOf(match);
            int oldIdx = 0;
            int matchLength = match.length();

            // The match always contains braces, so this branch never fires.
            if (matchLength == 0) {
                continue;
            }

            for (; idx != -1; ) {
                sb.append(result.substring(oldIdx, idx));
                sb.append(val);
                oldIdx = idx + matchLength;
                idx = result.indexOf(match, oldIdx);
            }

            // Placeholders with no matching argument stay in the result unchanged.
            sb.append(result.substring(oldIdx));   // end of string
            // save current result
            result = sb.toString();
        }
        return result;
    }
}
