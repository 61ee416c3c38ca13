package com.melrinia.harver.print.ekit.rtf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A paragraph of the print form written as RTF. */
class RTFParagraphTest {

    @Test
    void nestedBoldAndTabAreWrittenAsRtf() {
        RTFPrintEngine engine = RTFPrintEngine.getInstance();
        engine.drawEkit("", 1000);
        new RTFParagraph(engine, "<b>Итого<b>:</b></b>\t5", new int[RTFParagraph.STYLE_FLAG_COUNT]).write();
        String rtf = engine.getOutput().toString();
        assertTrue(rtf.endsWith("\\b \\'c8\\'f2\\'ee\\'e3\\'ee:\\b0 \\'095\\par"), rtf);
    }

    @Test
    void tableWithABareAttributeIsPrinted() {
        String rtf = RTFPrintEngine.getInstance().drawEkit("<html><body><table border><tr><td>a</td></tr></table></body></html>", 1000);
        assertTrue(rtf.contains(" a\\cell"), rtf);
    }

    @Test
    void boldOpenedBeforeALineBreakHoldsOnTheNextLine() {
        String rtf = RTFPrintEngine.getInstance().drawEkit("<html><body><b><br>x</b></body></html>", 1000);
        assertTrue(rtf.endsWith("\\b x\\par"), rtf);
    }
}
