/*
 * Classifies charset names into ASCII, UTF or fallback categories, with enum parsing and
 * array-copy helpers.
 */
package com.melrinia.util;

/**
 * Charset category.
 */
enum CharsetKind {
    ascii,
    utf,
    fallback;
    
    public static CharsetKind[] cloneValues() {
		return CharsetKind.values().clone();
	}

    public static CharsetKind parse(String descr) {
		return Enum.valueOf(CharsetKind.class, descr);
	}
    
    /**
     * Matching is exact and case-sensitive, so "us-ascii" or "utf-8" fall to fallback; a null name
     * throws NullPointerException.
     */
    static CharsetKind fromCharsetName(String charsetName) {
        if ( charsetName.equals("US-ASCII")) {
            return ascii;
        }
        if ( charsetName.startsWith("UTF-") ) {
            return utf;
        }
        return fallback;
    }
}
