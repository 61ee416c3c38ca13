/*
 * Static helpers that build and size JasperReports print text elements and the expression strings
 * used by stamp components. The createPrintText overloads all funnel into the eight-argument
 * version, which fills in left alignment and a bold 9-point Serif font when they are omitted.
 * measureText, adjustTextHeight and wrapText each measure through getStyledText2 and then write
 * the measured height back, and the last two never lower the element's existing height. The
 * remaining helpers build $F{...}.get(...) expressions, set border pens, copy property maps and
 * test strings for emptiness.
 */
package com.melrinia.ibank.export;

import java.awt.Font;
import java.text.MessageFormat;
import java.util.Locale;

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRPropertiesHolder;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRStyledTextAttributeSelector;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.fill.JRMeasuredText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;
import net.sf.jasperreports.engine.util.JRStyledText;
import net.sf.jasperreports.engine.util.JRStyledTextParser;
import net.sf.jasperreports.engine.util.JRStyledTextUtil;
import net.sf.jasperreports.engine.util.JRTextMeasurerUtil;

public class PrintTextUtils {
    /**
     * Creates a measurer for this element from the context and measures its whole styled text from
     * offset 0; availableWidth and canBreakLines are passed straight through, with a fixed true
     * between them.
     */
    public static JRMeasuredText measureText(JasperReportsContext jasperReportsContext,
                                             JRPrintText text, int availableWidth, boolean canBreakLines) {
        return JRTextMeasurerUtil.getInstance(jasperReportsContext)
                .createTextMeasurer(text)
                .measure(getStyledText2(jasperReportsContext, text), 0, availableWidth, true, canBreakLines);
    }

    /**
     * The quotes around {bank-data} make MessageFormat emit those braces literally while {0} is
     * replaced, so bankDataField("BANK_BIC") gives $F{bank-data}.get("BANK_BIC").
     */
    public static String bankDataField(String fieldName) {
        return MessageFormat.format("$F'{bank-data}'.get(\"{0}\")", fieldName);
    }

    /**
     * Same pattern against the user-data field: fieldName is placed inside get("...") on
     * $F{user-data}.
     */
    public static String userDataField(String fieldName) {
        return MessageFormat.format("$F'{user-data}'.get(\"{0}\")", fieldName);
    }

    /**
     * Arguments go left, top, right, bottom, and each sets the line width of that side's pen in
     * the element's line box.
     */
    public static void setBoxPenWidths(JRBoxContainer element, float leftPenWidth, float topPenWidth,
                                       float rightPenWidth, float bottomPenWidth) {
        JRLineBox lineBox = element.getLineBox();
        lineBox.getLeftPen().setLineWidth(leftPenWidth);
        lineBox.getTopPen().setLineWidth(topPenWidth);
        lineBox.getRightPen().setLineWidth(rightPenWidth);
        lineBox.getBottomPen().setLineWidth(bottomPenWidth);
    }

    /**
     * Chains to the alignment overload with LEFT, which in turn supplies the default font.
     */
    public static JRBasePrintText createPrintText(JRDefaultStyleProvider defaultStyleProvider,
                                                  int x, int y, int w, int h, String text) {
        return createPrintText(defaultStyleProvider, x, y, w, h, HorizontalTextAlignEnum.LEFT, text);
    }

    /**
     * Keeps the caller's font and only defaults the alignment to LEFT.
     */
    public static JRBasePrintText createPrintText(JRDefaultStyleProvider defaultStyleProvider,
                                                  int x, int y, int w, int h, Font font, String text) {
        return createPrintText(defaultStyleProvider, x, y, w, h, HorizontalTextAlignEnum.LEFT, font, text);
    }

    public static JRBasePrintText createPrintText(JRDefaultStyleProvider defaultStyleProvider, int x, int y, int w, int h,
                                                  HorizontalTextAlignEnum align, String text) {
        // A new bold 9-point Serif font is built on every call when the caller gives none.
        return createPrintText(defaultStyleProvider, x, y, w, h, align, new Font("Serif", Font.BOLD, 9), text);
    }

    /**
     * h sets both the text height and the element height, so later measuring can only grow the
     * element from there. Every text built here gets a 2-unit left padding and vertical centring,
     * and only the font's name, size, bold and italic flags are copied.
     */
    public static JRBasePrintText createPrintText(JRDefaultStyleProvider defaultStyleProvider, int x, int y, int w, int h,
                                                  HorizontalTextAlignEnum align, Font font, String text) {
        JRBasePrintText printText = new JRBasePrintText(defaultStyleProvider);
        printText.setX(x);
        printText.setY(y);
        printText.setText(text);
        printText.setWidth(w);
        printText.setTextHeight(h);
        printText.setHeight(h);
        printText.setFontName(font.getName());
        // AWT font sizes are ints and are boxed into a Float here, so a fractional size cannot
        // come through this path.
        printText.setFontSize(Float.valueOf(font.getSize()));
        printText.getLineBox().setLeftPadding(2);
        printText.setVerticalTextAlign(VerticalTextAlignEnum.MIDDLE);
        printText.setHorizontalTextAlign(align);
        printText.setBold(font.isBold());
        printText.setItalic(font.isItalic());

        return printText;
    }

    /**
     * Example: a measured height of 23.4 with a current height of 20 gives 24; with a current
     * height of 30 the element stays at 30.
     */
    public static void adjustTextHeight(JasperReportsContext jasperReportsContext, JRPrintText text, int availableWidth) {
        JRMeasuredText measuredText = measureText(jasperReportsContext, text, availableWidth, true);
        float availableHeight = measuredText.getTextHeight();
        text.setTextHeight(availableHeight);
        // не уменьшаем высоту
        text.setHeight(Math.max((int)Math.ceil(availableHeight), text.getHeight()));
        // Keeps the measured break positions on the element so its lines match the height just
        // set.
        text.setLineBreakOffsets(measuredText.getLineBreakOffsets());
    }

    /**
     * Turns the measured soft line breaks into literal newlines in the element's text and grows
     * its height to fit. Null or empty original text returns early and leaves the element
     * unchanged.
     */
    public static void wrapText(JasperReportsContext jasperReportsContext, JRPrintText text, int availableWidth) {
        String originalText = text.getOriginalText();
        if (originalText == null || originalText.isEmpty()) return;

        ReportTextMeasurer measurer = new ReportTextMeasurer(jasperReportsContext, text);
        JRMeasuredText measuredText = measurer.measure(getStyledText2(jasperReportsContext, text), 0, availableWidth, true, true);
        StringBuilder builder = new StringBuilder();
        int offset = 0;
        // Each offset is a line length counted from the previous break, so offsets [3, 2] on
        // "abcdefgh" give "abc\nde\nfgh".
        for (short lineOffset : measuredText.getLineBreakOffsets()) {
            builder.append(originalText.substring(offset, offset + lineOffset));
            builder.append("\n");
            offset += lineOffset;
        }
        // Whatever follows the last break is appended without a trailing newline.
        builder.append(originalText.substring(offset, originalText.length()));
        text.setText(builder.toString());
        text.setTextHeight(measuredText.getTextHeight());
        text.setHeight(Math.max(text.getHeight(), (int)Math.ceil(measuredText.getTextHeight())));
    }

    /**
     * Copies every source property into the target, overwriting equal keys and keeping keys that
     * only the target has. Nothing happens when either holder has no properties map.
     */
    public static void copyProperties(JRPropertiesHolder source, JRPropertiesHolder target) {
        JRPropertiesMap sourceMap = source.getPropertiesMap();
        JRPropertiesMap targetMap = target.getPropertiesMap();
        if (sourceMap == null || targetMap == null) return;

        for (String key : sourceMap.getPropertyNames()) {
            targetMap.setProperty(key, sourceMap.getProperty(key));
        }
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * Builds the styled text that every measurement uses from the element's truncated text, or ""
     * when that is null. Styles are taken without background colour, the locale falls back to
     * ru_RU when the element has none, and style tags are parsed only when the markup is exactly
     * "styled".
     */
    private static JRStyledText getStyledText2(JasperReportsContext jasperReportsContext, JRPrintText textElement) {
        JRStyledTextAttributeSelector selector = JRStyledTextAttributeSelector.getNoBackcolorSelector(jasperReportsContext);

        String text = JRStyledTextUtil.getInstance(jasperReportsContext).getTruncatedText(textElement);
        if (text == null) {
            text = "";
        }

        Locale locale = JRStyledTextAttributeSelector.getTextLocale(textElement);
        if (locale == null) {
            locale = new Locale("ru", "RU");
        }

        return
            JRStyledTextParser.getInstance().getStyledText(
                selector.getStyledTextAttributes(textElement),
                text,
                "styled".equals(textElement.getMarkup()),
                locale
            );
    }
}
