package com.melrinia.support;

/**
 * Checks whether an XZ filter array forms an accepted chain.
 */
class FilterChainValidator {
    static void validate(XzFilter[] filters)
            throws FilterChainException {
        // Every filter except the last must support a non-final position. The array needs at least
        // one element, because the last one is indexed directly.
        for (int i = 0; i < filters.length - 1; ++i)
            if (!filters[i].supportsNonLast())
                throw new FilterChainException(
                        "Unsupported XZ filter chain");

        if (!filters[filters.length - 1].supportsLast())
            throw new FilterChainException(
                    "Unsupported XZ filter chain");

        int rawOptsCount = 0;
        for (int i = 0; i < filters.length; ++i)
            if (filters[i].countsTowardLimit())
                ++rawOptsCount;

        // At most three filters may count toward the limit. A fourth one rejects the chain.
        if (rawOptsCount > 3)
            throw new FilterChainException(
                    "Unsupported XZ filter chain");
    }
}
