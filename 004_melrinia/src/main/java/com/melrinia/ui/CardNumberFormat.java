/*
 * Formats a string as a masked card number. The input is cut to its last maxLength characters or
 * left-padded with '*' up to maxLength. It is then run through the inherited character filter and
 * appended after a fixed "**** **** **** " prefix. appendFiltered is routed to format, and format
 * calls the superclass appendFiltered directly, so the two do not call each other in a loop.
 */
package com.melrinia.ui;

import java.text.FieldPosition;

public class CardNumberFormat extends CharFilterFormat {
    private static final String maskPrefix = "**** **** **** ";

    public CardNumberFormat() {
        super("*1234567890", 4);
        this.setInverted(true);
    }

    @Override
    public StringBuffer appendFiltered(String value, StringBuffer result, FieldPosition unused) {
        return this.format(value, result, unused);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer result, FieldPosition unused) {
        if (!(obj instanceof String)) {
            throw new IllegalArgumentException("Форматтер предназначен только для строковых выражений");
        }
        String strVal = (String) obj;
        int strLen = strVal.length();
        // For example, if maxLength is 4, "1234567890" keeps only "7890" and "56" is padded to
        // "**56" before filtering.
        if (strLen > this.maxLength) {
            strVal = strVal.substring(strLen - this.maxLength);
        } else if (strLen < this.maxLength) {
            StringBuffer workBuf = new StringBuffer();
            for (int k = 0; k < this.maxLength - strLen; ++k) {
                workBuf.append('*');
            }
            workBuf.append(strVal);
            strVal = workBuf.toString();
        }
        result.append(maskPrefix).append(super.appendFiltered(strVal, new StringBuffer(), unused));
        return result;
    }
}
