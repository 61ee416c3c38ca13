/*
 * Wraps a string and orders it naturally. Texts made only of digits compare as numbers through
 * BigDecimal and sort before any other text. Other texts compare lexically after the shorter one
 * is left-padded with spaces to the same length.
 */
package com.melrinia.ui;

import java.math.BigDecimal;

public class AlphaNumericValue {
    private String text = "";

    public AlphaNumericValue(String text) {
        this.text = text;
    }

    public int naturalCompareTo(AlphaNumericValue anotherValue) {
        int result;

        if (this.isNumeric() && anotherValue.isNumeric()) {
            // Digit-only text parses as a BigDecimal of any length, so "9" against "10" is
            // negative because 9 < 10, where a plain string compare would be positive.
            result = new BigDecimal(text).compareTo(
                    new BigDecimal(anotherValue.toString()));
        } else if (this.isNumeric() && !anotherValue.isNumeric()) {
            result = -1;
        } else if (!this.isNumeric() && anotherValue.isNumeric()) {
            result = +1;
        } else { // both strings
            String s = anotherValue.toString();
            // Padding with spaces, which sort below letters and digits, puts shorter text first:
            // "b" against "ab" compares " b" with "ab" and gives a negative result.
            int len = this.text.length() - s.length();
            if (len > 0) {
                // this val is longer
                String pad = padLeft(s, len);
                result = this.text.compareTo(pad);
            } else if (len < 0) {
                // another is longer
                String pad = padLeft(this.text, -len);
                result = pad.compareTo(s);
            } else {
                // equal length
                result = this.text.compareTo(s);
            }
        }

        return result;
    }

    public String toString() {
        return this.text;
    }

    /**
     * Text made only of chars that Character.isDigit accepts counts as numeric; empty text does
     * not.
     */
    private boolean isNumeric() {
        if (this.text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < this.text.length(); i++) {
            if (!Character.isDigit(this.text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private String padLeft(String text, int bufferSize) {
        for (int i = 0; i < bufferSize; i++) {
            text = " " + text;
        }
        return text;
    }
}
