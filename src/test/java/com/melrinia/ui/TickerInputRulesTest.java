package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.concurrent.TimeUnit;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.text.AbstractDocument;
import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;

/**
 * Input rules of the ticker's fields: a character-filter format sets the length limit of its
 * document filter, the nullable number formatter clears to null and keeps the decimal point, and a
 * slider's thumb follows the activity of its window.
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

    /** Paints a slider's thumb outside any window, then in a frame that is not active. */
    public static void main(String[] args) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("HEADLESS");
            System.exit(0);
        }
        // Six one-pixel states side by side: enabled active first, enabled inactive fourth.
        BufferedImage strip = new BufferedImage(6, 1, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 6; i++) {
            strip.setRGB(i, 0, 0x100000 * (i + 1));
        }
        StateIcon thumb = new StateIcon(strip, 6, true);
        JSlider slider = new JSlider();
        BufferedImage out = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        thumb.paintIcon(slider, out.createGraphics(), 0, 0);
        System.out.print(Integer.toHexString(out.getRGB(0, 0)));
        new JFrame().add(slider);
        thumb.paintIcon(slider, out.createGraphics(), 0, 0);
        System.out.println(" " + Integer.toHexString(out.getRGB(0, 0)));
        System.exit(0);
    }

    @Test
    void sliderThumbTurnsInactiveWithItsWindow() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                TickerInputRulesTest.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assumeFalse(out.contains("HEADLESS"), "no display");
        assertEquals("ff100000 ff400000", out, "active look first, then the inactive one");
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
