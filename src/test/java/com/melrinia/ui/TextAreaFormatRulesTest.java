package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DecimalFormat;
import javax.swing.text.Document;
import org.junit.jupiter.api.Test;

/**
 * A screen's text area given a field format (GuiHelper.updateFormat runs FormatApplier): typed
 * text must parse whole, and an auto-wrapped area that prevents line breaks takes pasted lines as
 * one.
 */
class TextAreaFormatRulesTest {

    private static FlaggedTextArea area(boolean autoWrap, boolean preventLineBreak, DecimalFormat format) {
        FlaggedTextArea area = new FlaggedTextArea();
        area.setLineWrap(autoWrap);
        area.setFlagged(preventLineBreak);
        new FormatApplier(area, format).run();
        return area;
    }

    @Test
    void textThatDoesNotParseWholeIsRefused() throws Exception {
        Document doc = area(false, false, new DecimalFormat("0")).getDocument();
        doc.insertString(0, "12", null);
        doc.insertString(2, "a", null);
        assertEquals("12", doc.getText(0, doc.getLength()));
    }

    @Test
    void lineBreaksFlattenOnlyInAWrappedAreaThatPreventsThem() throws Exception {
        Document single = area(true, true, null).getDocument();
        single.insertString(0, "a\r\nb\tc", null);
        single.insertString(0, "\n", null);
        assertEquals("a b     c", single.getText(0, single.getLength()));

        Document multi = area(true, false, null).getDocument();
        multi.insertString(0, "a\nb", null);
        assertEquals("a\nb", multi.getText(0, multi.getLength()));
    }
}
