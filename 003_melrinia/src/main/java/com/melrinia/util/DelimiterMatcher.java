/*
 * Treats control codes and space (code 32 or lower), angle brackets, equals and double quote as
 * delimiters.
 */
package com.melrinia.util;

class DelimiterMatcher implements SignedData {
    final Lexer owner;

    DelimiterMatcher(Lexer owner) {
        this.owner = owner;
    }

    @Override
    public boolean accepts(int ch) {
        return (ch <= 32 || ch == '<' || ch == '>' || ch == '=' || ch == '\"');
    }
}
