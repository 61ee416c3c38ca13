/*
 * Opening and closing marks that DateUtils2.formatQuotedDate puts around the day number; NO_QUOTES
 * adds nothing.
 */
package com.melrinia.ibank.export;

public enum QuoteStyle {
    NO_QUOTES("", ""),
    SIMPLE_QUOTES("\"", "\""),
    ANGLE_QUOTES("«", "»");

    final String openQuote;
    final String closeQuote;

    QuoteStyle(String openQuote, String closeQuote) {
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
    }
}
