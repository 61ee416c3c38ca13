/*
 * Rejects an XZ filter chain unless every filter before the last is chainable, the last one is
 * terminal, and no more than three BCJ filters appear.
 */
package com.melrinia.util;

class FilterChainValidator {
    static void validateFilterChain(XzFilter[] filters) throws DataFormatException {
        for (int i = 0; i<filters.length-1; i++)
            if (!filters[i].isChainable()) throw new DataFormatException("Unsupported XZ filter chain");
        // With an empty array the loop above does nothing and this index is -1, so
        // ArrayIndexOutOfBoundsException is thrown instead.
        if (!filters[filters.length-1].isTerminal()) throw new DataFormatException("Unsupported XZ filter chain");
        int bcj=0;
        for (int i=0; i<filters.length; i++) if (filters[i].isBcjFilter()) ++bcj;
        if (bcj>3) throw new DataFormatException("Unsupported XZ filter chain");
    }
}
