/*
 * Character predicate that accepts only the double-quote code.
 */
package com.melrinia.util;

// Matches the double-quote character
class QuoteMatcher implements SignedData {

	final Lexer reader;

	QuoteMatcher(Lexer reader) {
		this.reader = reader;
	}

	@Override
	public boolean accepts(int k) {
		return k == '"';
	}

}
