package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import javax.swing.text.PlainDocument;
import org.junit.jupiter.api.Test;

class FieldFormatRulesTest {

    @Test
    void printfMaskWidthFlagsScaleAndRounding() {
        assertEquals(" -1,234.57", new FormatterContext("%,10.2f").format(new BigDecimal("-1234.567")));
        assertEquals("003.1", new FormatterContext("%05.1f").format(new BigDecimal("3.14159")));
        assertEquals("+7  |", new FormatterContext("%-+4d|").format(new BigDecimal("7")));
        assertEquals(2, new FormatterContext("%.2").getScale());
        assertEquals(-1, new FormatterContext("%d").getScale());
    }

    @Test
    void amountsTakeCommaAsPointPadTheScaleAndGroupByThree() throws ParseException {
        Format amount = FieldFormatter.createFormat("amount", "%.2d;15");
        assertEquals("1 234 567.89", amount.format("1234567,891"));
        assertEquals("7.00", amount.format("007"));
        assertEquals("", amount.format(""));
        ParsePosition pos = new ParsePosition(0);
        assertEquals("1234.5", ((AmountFormat) amount).parse("1 234.5", pos));
        assertEquals(7, pos.getIndex());
    }

    @Test
    void anAmountWithoutARuleGroupsTheWholeNumber() throws ParseException {
        Format amount = FieldFormatter.createFormat("amount", "");
        assertEquals("1 234 567", amount.format("1234567"));
    }

    @Test
    void textRulesInvertFixLengthAndCapAtTheLimit() throws ParseException {
        Format digits = FieldFormatter.createFormat("text", "4;!0123456789");
        ParsePosition pos = new ParsePosition(0);
        ((CharToken) digits).parseObject("12a4", pos);
        assertEquals(2, pos.getIndex());

        Format masked = FieldFormatter.createFormat("text", "10;-");
        assertEquals("a b", masked.format("a-b"));

        Format fixed = FieldFormatter.createFormat("fixed-text", "3;");
        assertThrows(ParseException.class, () -> fixed.parseObject("ab"));
        assertEquals("abc", fixed.parseObject(" abc "));

        CharToken capped = new CharToken("", 3);
        pos = new ParsePosition(0);
        capped.parseObject("abcd", pos);
        assertEquals(3, pos.getIndex());
        capped.setLimitEnforced(false);
        pos = new ParsePosition(0);
        capped.parseObject("abcd", pos);
        assertEquals(4, pos.getIndex());

        assertThrows(IllegalArgumentException.class, () -> FieldFormatter.createFormat("money", "1"));
    }

    @Test
    void dateMasksAddTheirSeparatorsAsPartsFill() throws ParseException {
        Format date = FieldFormatter.createFormat("date", ".");
        assertEquals("12.", date.format("12"));
        ParsePosition pos = new ParsePosition(0);
        assertEquals("12.03.2024", ((CharToken) date).parseObject("12.03.2024x", pos));

        Format dateTime = FieldFormatter.createFormat("datetime", ". :");
        assertEquals("12.03.2024 ", dateTime.format("12.03.2024"));
        assertEquals("12.03.2024 10:", dateTime.format("12.03.2024 10"));
    }

    @Test
    void dateMaskTakesTwoDigitsOfAnOverlongMonth() throws ParseException {
        ParsePosition pos = new ParsePosition(0);
        assertEquals("12.03", ((CharToken) FieldFormatter.createFormat("date", ".")).parseObject("12.0324", pos));
    }

    @Test
    void dateFilterKeepsTheDateTailWhenADigitIsTypedBeforeIt() throws Exception {
        PlainDocument field = new PlainDocument();
        field.insertString(0, ".05.2020", null);
        field.setDocumentFilter(new DateInputFilter());
        field.insertString(0, "1", null);
        assertEquals("1.05.2020", field.getText(0, field.getLength()));
    }

    @Test
    void dottedNumbersKeepThreeDigitsOfALongGroup() throws ParseException {
        Format dotted = FieldFormatter.createFormat("", "");
        assertEquals("12.345", ((CharToken) dotted).parseObject("12.3456", new ParsePosition(0)));
    }

    @Test
    void compressedBytesRoundTripThroughTheXzStreams() throws Exception {
        byte[] data = "attachment body, attachment body, attachment body".getBytes("UTF-8");
        byte[] packed = CodecUtils.encodeBytes(data);
        assertTrue(MagicInputStream.startsWithSignature(packed, packed.length));
        assertArrayEquals(data, CodecUtils.decodeBytes(packed));
    }

    @Test
    void traceLogWritesOnlyTheLevelsItTakes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ErrorHandler log = new ErrorHandler(out);
        log.setLevel(2);
        log.debug("hidden detail");
        log.info("document saved");
        log.log("save failed", new IllegalStateException("disk full"));
        String text = out.toString();
        assertTrue(text.contains("[2] document saved"));
        assertTrue(text.contains("[1] save failed"));
        assertTrue(text.contains("IllegalStateException: disk full"));
        assertTrue(!text.contains("hidden detail"));
    }
}
