/*
 * Builds the text of a print-module script. Each draw call formats one command line with
 * MessageFormat and appends it to the current page buffer, while the text calls also measure
 * wrapped lines with the active AWT font so callers get back the height used. Pages live in
 * per-document lists: startDocument and startPage open new buffers, and collectDocuments finally
 * wraps each page in a module header that defines the page count and adds a closing line. setFont
 * must run before any text method, since measuring and line heights read the font it stores.
 * create records the module name and the instance that the static two-argument wrapText uses, both
 * in static fields shared by every builder.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import java.awt.Font;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.math.BigDecimal;
import java.text.AttributedCharacterIterator;
import java.text.BreakIterator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Накапливает команды отрисовки отчета в виде текста модулей.
 * Каждая страница документа хранится в отдельном буфере, а {@link #collectDocuments()}
 * дополняет страницы заголовком модуля и завершающей строкой.
 *
 * @see #drawText(Number, Number, Number, Number, String)
 * @see #drawUnderlinedText(Number, Number, Number, Number, String, Number, Number)
 */
public class ReportBuilder implements CallbackResult {


    /**
     * Last document list opened by startDocument; new page buffers are added to it, and it is also
     * the latest entry of documents.
     */
    private List currentDocument;
    /**
     * Documents in the order they were opened, each a List of StringBuffer pages; collectDocuments
     * flattens it.
     */
    private List documents = new ArrayList();


    /**
     * Static, so the collectDocuments of every builder uses the name from the latest create call.
     */
    static protected String moduleName = null;

    /**
     * Создает новый объект и запоминает его как текущий экземпляр.
     *
     * @param name название модуля
     */
    public static ReportBuilder create(String name) {
        // moduleName and instance are static, so a second create call also changes the module name
        // written into the headers of builders made earlier.
        moduleName = name;
        instance = new ReportBuilder();
        return instance;
    }

    /**
     * Read only by the static wrapText(String, int), which uses this builder's font.
     */
    private static ReportBuilder instance;

    /**
     * Buffer that every draw method appends to; the constructor creates it before any draw call
     * can happen.
     */
    private StringBuffer currentPage;

    public ReportBuilder() {
        startDocument();
    }

    /**
     * Flattens all documents into one list of pages, in order. Each page that does not yet end
     * with the end marker gets the module header inserted at its start, with the page count of its
     * own document, and a closing parenthesis plus the marker appended. Pages that already end
     * with the marker are left as they are, so a second call does not wrap them again. Example:
     * every page of a three-page document gets "(defun pages-count() 3)".
     */
    public ArrayList collectDocuments() {
        ArrayList result = new ArrayList();
        for (int j = 0; j < documents.size(); j++) {
            List currentDocument = (List) documents.get(j);

            for (int i = 0; i < currentDocument.size(); i++) {
                StringBuffer page = (StringBuffer) currentDocument.get(i);
                if (!page.toString().endsWith(";END-DOCUMENT\n")) {
                    // The count is passed as a string so MessageFormat does not apply number
                    // grouping to it.
                    page.insert(0, MessageFormat.format(MODULE_HEADER_FORMAT, moduleName, String.valueOf(currentDocument.size())));
                    page.append("\n);END-DOCUMENT").append("\n");
                }
                result.add(page);
            }
        }
        return result;
    }

    /**
     * Opens a new document with one empty page; later draw calls go there until the next
     * startDocument or startPage.
     */
    public void startDocument() {
        currentDocument = new ArrayList();
        documents.add(currentDocument);
        startPage();
    }

    public void startPage() {
        currentPage = new StringBuffer();
        currentDocument.add(currentPage);
    }

    /**
     * Counts the pages of the current document only, including the one being drawn.
     */
    public BigDecimal getPageCount() {
        return BigDecimal.valueOf(currentDocument.size());
    }

    /**
     * Module header; {1} is the page count, exposed to the script as the pages-count function, and
     * its opening parenthesis is closed by the footer that collectDocuments appends.
     */
    private static final String MODULE_HEADER_FORMAT = "(module \"{0}\"\n" + "    (import-module \"print\")\n" + "    (import-module \"thesaurus\")\n" + "    (import-module \"common\")\n" + "    (defun pages-count()" + " {1})\n";
    private static final String PAGES_COUNT_CALL = "(pages-count)";
    /**
     * Emits the htmlbox only when the condition {5} holds or the document has more than one page.
     */
    private static final String HTMLBOX_IF_FORMAT =
            "(if (| {5} (> (pages-count) 1)) " +
                    "(htmlbox {0} {1} {2} {3} {4}))\n";
    /** "(MESSAGE-FORMAT-format {0} (list {1} {2}))" */
    private static final String MESSAGE_FORMAT_FORMAT =
            "(MESSAGE-FORMAT-format {0} (list {1} {2}))";


    /**
     * Wraps the html in a script-side format call with two arguments: the number of pages opened
     * so far in this document, taken from getPageCount at drawing time, and the total from
     * (pages-count), evaluated when the script runs. Nothing is written when htmlText is null, and
     * the Boolean condition is printed as true or false.
     */
    public void drawConditionalHtmlBox(Number xp, Number yp, Number wp,
                                       String htmlText, Number maxHeight,
                                       Boolean condition) {

        if (htmlText != null) {
            String text = MessageFormat.format(MESSAGE_FORMAT_FORMAT,
                    quoteString(htmlText), String.valueOf(getPageCount()),
                    PAGES_COUNT_CALL);

            currentPage.append(MessageFormat.format(HTMLBOX_IF_FORMAT, String.valueOf(xp.intValue()), String.valueOf(yp.intValue()), String.valueOf(wp.intValue()), text, String.valueOf(maxHeight.intValue()), condition));
        }
    }

    public void drawLabel(String text, Number x, Number y) {
        if (text != null) {
            // Coordinates go through String.valueOf(intValue()), so fractions are truncated and
            // MessageFormat does not insert the grouping separators it would add for 1234 given as
            // a Number.
            currentPage.append(MessageFormat.format(LABEL_FORMAT, String.valueOf(x.intValue()), String.valueOf(y.intValue()), quoteString(text)));
        }
    }

    private static final String LABEL_FORMAT = "    (label {0} {1} {2})\n";

    public void drawLine(Number x1, Number y1, Number x2, Number y2) {
        currentPage.append(MessageFormat.format(LINE_FORMAT, String.valueOf(x1.intValue()), String.valueOf(y1.intValue()), String.valueOf(x2.intValue()), String.valueOf(y2.intValue())));
    }

    private static final String LINE_FORMAT = "    (line {0} {1} {2} {3})\n";

    public void drawRect(Number x1, Number y1, Number x2, Number y2) {
        currentPage.append(MessageFormat.format(RECT_FORMAT, String.valueOf(x1.intValue()), String.valueOf(y1.intValue()), String.valueOf(x2.intValue()), String.valueOf(y2.intValue())));
    }

    private static final String RECT_FORMAT = "    (rect {0} {1} {2} {3})\n";

    public void drawTextArea(Number x1, Number y1, Number x2, Number y2) {
        currentPage.append(MessageFormat.format(TEXTAREA_FORMAT, String.valueOf(x1.intValue()), String.valueOf(y1.intValue()), String.valueOf(x2.intValue()), String.valueOf(y2.intValue())));
    }

    private static final String TEXTAREA_FORMAT = "    (_textarea {0} {1} {2} {3})\n";

    /**
     * The color is placed between quotes without escaping.
     */
    public void fillRect(Number x1, Number y1, Number x2, Number y2, String color) {
        currentPage.append(MessageFormat.format(FILL_RECT_FORMAT, String.valueOf(x1.intValue()), String.valueOf(y1.intValue()), String.valueOf(x2.intValue()), String.valueOf(y2.intValue()), color));
    }

    private static final String FILL_RECT_FORMAT = "    (fill-rect {0} {1} {2} {3} \"{4}\")\n";

    /**
     * Nothing is emitted for a null image. Otherwise the image is registered in the resources
     * thesaurus, and the command refers to it through a lookup expression rather than by its data.
     */
    public void drawImage(Number x, Number y, Image image) {
        if (image != null) {
            GraphicsHints.prepareImage(image);
            currentPage.append(MessageFormat.format(DRAW_IMAGE_FORMAT, String.valueOf(x.intValue()), String.valueOf(y.intValue()), registerImage(image)));
        }
    }

    private static final String DRAW_IMAGE_FORMAT = "    (draw-image {0} {1} {2})\n";

    /**
     * The image string is placed inside quotes without quoteString, so it is written exactly as
     * given.
     */
    public void drawImageFromString(Number x, Number y, String image) {
        currentPage.append(MessageFormat.format(DRAW_IMAGE_STRING_FORMAT, String.valueOf(x.intValue()), String.valueOf(y.intValue()), image));
    }

    private static final String DRAW_IMAGE_STRING_FORMAT = "    (draw-image-from-string {0} {1} \"{2}\")\n";

    public void drawImageFromString(Number x, Number y, String image, Number width, Number height) {
        currentPage.append(MessageFormat.format(DRAW_IMAGE_STRING_SIZED_FORMAT, String.valueOf(x.intValue()), String.valueOf(y.intValue()), image, String.valueOf(width.intValue()), String.valueOf(height.intValue())));
    }

    private static final String DRAW_IMAGE_STRING_SIZED_FORMAT = "    (draw-image-from-string {0} {1} \"{2}\" {3} {4})\n";


    private static final String TOPIC_NAME = "temp";


    /**
     * Uses image.toString() as the key in the "temp" record of the "resources" record set, and
     * creates that record when it is absent. An image already stored under the same key is not
     * replaced. Returns a script expression that fetches the item by topic and key.
     */
    private String registerImage(Image image) {
        String id = image.toString();
        RecordSet res = ThesaurusManager.getInstance().find("resources");
        ParameterMap record = res.getRecord(TOPIC_NAME);
        if (record == null) {
            record = new ParameterMap(TOPIC_NAME, new ObjectContent());
            res.addRecord(record);
        }
        if (record.getValue(id) == null) {
            record.putParam(id, image, "Image");
        }
        return MessageFormat.format(TOPIC_ITEM_FORMAT, new Object[]{TOPIC_NAME, id});
    }

    private static final String TOPIC_ITEM_FORMAT =
            "(getTopicItem (getTopic (getThesaurus \"resources\") " +
                    "\"{0}\") \"{1}\")";

    private Font font;

    /**
     * Используется для задания шрифта(настройка шрифта для отрисовки текста).
     *
     * @param name    название шрифта {@link java.awt.Font#getName()}
     * @param size    размер шрифта {@link java.awt.Font#getSize()}
     * @param variang стайл шрифта {@link java.awt.Font#getStyle()}
     */
    public Font setFont(String name, Number size, Number variang) {
        // Writes the font command into the page and also keeps the matching AWT font, which all
        // later measuring and line heights in this builder use.
        currentPage.append(MessageFormat.format(FONT_FORMAT, quoteString(name), String.valueOf(size.intValue()), String.valueOf(variang.intValue())));
        return this.font = com.melrinia.harver.print.GraphicsEngine.getFontByLogicName(name, variang.intValue(), size.intValue());
    }

    private static final String FONT_FORMAT = "    (font {0} {1} {2})\n";

    /**
     * рисует текст text, начиная с точки (x, y), с переносом строк по ширине parameter
     * (height не используется); возвращает высоту выведенного текста
     */
    public BigDecimal drawText(Number x, Number y, Number parameter, Number height, String text) {
        return drawText(x, y, parameter, height, text, new Integer(0));
    }

    /**
     * рисует текст text, начиная с точки (x, y), с переносом строк по ширине parameter
     * и выравниванием alignment (height не используется); возвращает высоту выведенного текста
     */
    public BigDecimal drawText(Number x, Number y, Number parameter, Number height, String text, Number alignment) {
        // Lines are wrapped to the width given in parameter, using the current font, before they
        // are drawn.
        final Vector lines = wrapText(font, text, parameter.intValue());
        return drawText(x, y, parameter, height, lines, alignment, new Integer(0), false);
    }

    /**
     * рисует <u>подчеркнутый</u> текст text, начиная с точки (x, y), с переносом строк
     * по ширине parameter; в первой строке подчеркивание начинается после underlineOffset символов
     */
    public BigDecimal drawUnderlinedText(Number x, Number y, Number parameter, Number height, String text, Number alignment, Number underlineOffset) {
        final Vector lines = wrapText(font, text, parameter.intValue());
        return drawText(x, y, parameter, height, lines, alignment, underlineOffset, true);
    }

    public BigDecimal drawText(Number x, Number y, Number parameter, Number height, String text, String underlineTexts) {
        return drawText(x, y, parameter, height, text, false, underlineTexts);
    }

    public BigDecimal drawText(Number x, Number y, Number parameter, Number height, String text, boolean calculateWidth, String underlineTexts) {
        return drawText(x, y, parameter, height, text, calculateWidth, underlineTexts, new Integer(0));
    }

    public BigDecimal drawText(Number x, Number y, Number parameter, Number height, String text, boolean calculateWidth, String underlineTexts, Number alignment) {
        // underlineTexts is split on "&" into words for the wrapping, so it must not be null.
        final Vector lines = wrapText(font, text, parameter.intValue(), underlineTexts.split("&"), calculateWidth);
        return drawText(x, y, parameter, height, lines, alignment, new Integer(0), false);
    }

    public BigDecimal drawText(Number x, Number y, Number parameter, Number height, Vector lines, Number alignment, Number underlineOffset, boolean isUnderline) {
        int textX;

        int baseY = y.intValue();
        int curY = baseY;
        final int alignmentValue = alignment.intValue();
        // Each line advances by the font size, so the font from setFont is required here.
        final int size = font.getSize();

        for (int i = 0; i < lines.size(); i++) {
            String text = (String) lines.elementAt(i);
            final int textWidth = GraphicsHints.stringWidth(font, text);
            textX = x.intValue();
            // Alignment 2 is right, 1 is center, and any other value is left. Example: x 10, width
            // 100 and text width 40 give 70 for right and 40 for center; an odd remainder is
            // truncated by the integer division.
            switch (alignmentValue) {
                case 2: // по правому краю
                    textX += parameter.intValue() - textWidth;
                    break;

                case 1: // по центру
                    textX += (parameter.intValue() - textWidth) / 2;
                    break;
            }

            // y is advanced before drawing, so each label sits one font size below the previous
            // line; with 3 lines at size 12 the result is 36.
            curY = curY + size;
            drawLabel(text, new Integer(textX), new Integer(curY));
            if (isUnderline) {
                int drawLineOffset = 0;
                // Only the first line starts its underline after the offset, which is measured as
                // the width of its first underlineOffset characters; an offset longer than that
                // line makes substring throw.
                if (i == 0 && underlineOffset.intValue() != 0) {
                    drawLineOffset = GraphicsHints.stringWidth(font, text.substring(0, underlineOffset.intValue()));
                }
                // The underline runs from x to the full box width, one unit below the baseline,
                // whatever the width of the text.
                drawLine(new Integer(x.intValue() + drawLineOffset), new Integer(curY + 1), new Integer(x.intValue() + parameter.intValue()), new Integer(curY + 1));

            }
        }

        return BigDecimal.valueOf(curY - y.intValue());
    }

    /**
     * Null text counts as width 0.
     */
    public BigDecimal getTextWidth(String text) {
        return BigDecimal.valueOf((text == null) ? 0L : GraphicsHints.stringWidth(font, text));
    }

    private static final String DRAW_CIRCLE_FORMAT = "    (draw-circle {0} {1} {2})\n";

    public void drawCircle(Number x, Number y, Number radius) {
        currentPage.append(MessageFormat.format(DRAW_CIRCLE_FORMAT, String.valueOf(x.intValue()), String.valueOf(y.intValue()), String.valueOf(radius.intValue())));
    }

    private static final String FILL_CIRCLE_FORMAT = "    (fill-circle {0} {1} {2} \"{3}\")\n";

    public void fillCircle(Number x, Number y, Number radius, String color) {
        currentPage.append(MessageFormat.format(FILL_CIRCLE_FORMAT, String.valueOf(x.intValue()), String.valueOf(y.intValue()), String.valueOf(radius.intValue()), color));
    }

    private static final String JRTEXTBOX_FORMAT = "    (jrtextbox {0} {1} {2} {3} {4} {5} {6})\n";

    /**
     * Nothing is written for null html; alignment goes through its own toString, and wrap is
     * printed as true or false.
     */
    public void drawJrTextBox(Number x, Number y, Number width, Number height, String html, Number alignment, boolean wrap) {
        if (html != null) {
            currentPage.append(MessageFormat.format(JRTEXTBOX_FORMAT, String.valueOf(x.intValue()), String.valueOf(y.intValue()), String.valueOf(width.intValue()), String.valueOf(height.intValue()), quoteString(html), String.valueOf(alignment), Boolean.valueOf(wrap)));
        }
    }

      public static Vector wrapText(String text, int plateWidth) {
          // Uses the font of the builder last made by create, so create and setFont must both have
          // run on it.
          return GraphicsHints.wrapText(ReportBuilder.instance.font, text,
                  plateWidth);
      }

      public static Vector wrapText(Font font, String text, int plateWidth) {
          return GraphicsHints.wrapText(font, text, plateWidth);
      }

      public static Vector wrapText(Font font, String text, int plateWidth,
                                                   int plateHeight) {
          return GraphicsHints.wrapText(font, text, plateWidth,
                  plateHeight);
      }

      public static Vector wrapText(Font font, String text, int plateWidth,
                                                   String[] words, boolean calculateWidth) {
          return GraphicsHints.wrapText(font, text, plateWidth, words, calculateWidth);
      }

    /**
     * Turns text into a script string literal: newline, carriage return, double quote and
     * backslash are escaped, a tab becomes five spaces, and null becomes an empty literal.
     */
    private String quoteString(String text) {
        if (text == null) return "\"\"";

        final StringBuffer buff = new StringBuffer("\"");
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '\n':
                    buff.append("\\n");
                    break;
                case '\r':
                    buff.append("\\r");
                    break;
                case '\t':
                    buff.append("     ");
                    break;
                case '\"':
                    buff.append("\\\"");
                    break;
                case '\\':
                    buff.append("\\\\");
                    break;
                default:
                    buff.append(c);
            }
        }
        buff.append("\"");

        return buff.toString();
    }

    protected int getFontSize() {
        return font.getSize();
    }

    private static final String HTMLBOX_FORMAT = "    (htmlbox {0} {1} {2} {3} {4})\n";

    public BigDecimal drawHtmlBox(Number xp, Number yp, Number wp, String htmlText, Number maxHeight) {

        // For null or empty html nothing is drawn, and yp itself is returned.
        if (htmlText == null || htmlText.isEmpty()) {
            return new java.math.BigDecimal(yp.toString());
        }

        // The command is written before measuring, so it stays in the page even when the measured
        // text turns out empty.
        currentPage.append(MessageFormat.format(HTMLBOX_FORMAT, String.valueOf(xp.intValue()), String.valueOf(yp.intValue()), String.valueOf(wp.intValue()), quoteString(htmlText), String.valueOf(maxHeight.intValue())));

        final HtmlAttributedText htmlAttributedText = new HtmlAttributedText(font);
        // HtmlAttributedText turns the html into styled text based on the current font; if nothing
        // remains, the height is 0.
        AttributedCharacterIterator paragraph = htmlAttributedText.toAttributedString(htmlText).getIterator();
        if (paragraph.getBeginIndex() == paragraph.getEndIndex()) {
            return BigDecimal.valueOf(0);
        }

        // Uses an identity transform with antialiasing and fractional metrics on; lines break at
        // word boundaries within the box width.
        LineBreakMeasurer lb = new LineBreakMeasurer(paragraph, BreakIterator.getWordInstance(), new FontRenderContext(null, true, true));
        int ypos = yp.intValue();

        while (lb.getPosition() < paragraph.getEndIndex()) {

            TextLayout layout = lb.nextLayout(wp.intValue());
            // The ascent is truncated to int, then leading and descent are added and the sum is
            // truncated again by the compound assignment. Example: ypos 0, ascent 10.6, descent
            // 3.2 and leading 0.5 give 10, then 13.
            ypos = (int) (ypos + layout.getAscent());
            ypos += layout.getLeading() + layout.getDescent();
        }
        return BigDecimal.valueOf(ypos - yp.intValue());
    }

    /**
     * Predicts the result of drawText as the wrapped line count times the font size; x, y and
     * height are not used.
     */
    public BigDecimal measureTextHeight(Number x, Number y, Number parameter,
                                        Number height, String text) {
        return BigDecimal.valueOf(
                GraphicsHints.wrapText(font, text,
                        parameter.intValue()).size() * getFontSize());
    }


    /**
     * Gives the same estimate, with the words from underlineTexts split on "&", matching the
     * drawText overload that takes them with calculateWidth false.
     */
    public BigDecimal measureTextHeight(Number x, Number y, Number parameter,
                                        Number height, String text,
                                        String underlineTexts) {
        return BigDecimal.valueOf(
                GraphicsHints.wrapText(font, text,
                        parameter.intValue(),
                        underlineTexts.split("&"), false).size() * getFontSize());
    }
}
