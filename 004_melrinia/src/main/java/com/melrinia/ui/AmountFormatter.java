package com.melrinia.ui;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Amounts as the ticker shows them: groups of three digits split by spaces, two decimals after a
 * point ("1 234 567.89"); no amount gives an empty text.
 */
public final class AmountFormatter {

    private AmountFormatter() {
    }

    public static String format(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        return new DecimalFormat("#,##0.00", symbols).format(amount);
    }
}
