package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JFormattedTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;

/**
 * Input rules of the ticker's fields: a character-filter format sets the length limit of its
 * document filter, and the nullable number formatter clears to null and keeps the decimal point.
 */
class TickerInputRulesTest {

    @Test
    void charFilterFormatLimitsTheDocument() throws Exception {
        CharFilterFormat digits = new CharFilterFormat("0123456789", 3);
        digits.setInverted(true);
        PlainDocument doc = new PlainDocument();
        // The limit given to the filter (10) gives way to the format's own (3).
        doc.setDocumentFilter(new FormattedDocumentFilter(10, true, digits));
        doc.insertString(0, "12", null);
        doc.insertString(2, "3", null);
        doc.insertString(3, "4", null);
        assertEquals("123", doc.getText(0, doc.getLength()), "a fourth character is refused");
        doc.replace(0, 1, "x", null);
        assertEquals("123", doc.getText(0, doc.getLength()), "a character the format does not take is refused");
    }

    @Test
    void decimalFormatKeepsTheLeadingDigitsOfAnOverlongNumber() {
        // ValueFormatter's four-place format, 16 characters: the fraction gives way, not the
        // high digits.
        DecimalInputFormat format = new DecimalInputFormat("%1.4f", 16);
        assertEquals("1234567890123456", format.filter("1234567890123456.5"));
    }

    @Test
    void nullableNumberFormatterClearsAndKeepsThePoint() throws Exception {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        DecimalFormat format = new DecimalFormat("#,##0.00", symbols);
        NullableNumberFormatter formatter = new NullableNumberFormatter(new MaskedFormatterFactory(), format);
        assertNull(formatter.stringToValue(""), "an empty field is no value");
        assertEquals(12.5, ((Number) formatter.stringToValue("12.50")).doubleValue());

        JFormattedTextField field = new JFormattedTextField(formatter);
        field.setValue(new java.math.BigDecimal("12.50"));
        assertEquals("12.50", field.getText());
        AbstractDocument doc = (AbstractDocument) field.getDocument();
        // Deleting the point deletes the digit before it instead: the point stays.
        doc.remove(2, 1);
        assertEquals(1, countPoints(field.getText()), field.getText());
    }

    private static int countPoints(String s) {
        int n = 0;
        for (char c : s.toCharArray()) {
            if (c == '.') {
                n++;
            }
        }
        return n;
    }
}
