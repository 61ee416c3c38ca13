/*
 * Lays out evaluated text as a stack of fixed-height text lines, each with a bottom border, and
 * hands them to JasperReports one frame at a time. evaluate splits the text on newlines and wraps
 * each paragraph with the text measurer. It then cuts the result to the maximum line count, pads
 * it to the minimum and saves a snapshot. prepare works out how many whole lines fit in the space
 * offered and reports overflow if any remain. fill moves that many lines from the head of the
 * queue into a frame. rewind restores the snapshot, so calls must run evaluate first, then prepare
 * before each fill.
 */
package com.melrinia.ibank.print.components.bifitunderlinetext;

import com.melrinia.ibank.print.components.ComponentsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

public class MelriniaUnderlineTextFillComponent extends BaseFillComponent {
    private MelriniaUnderlineTextComponent melriniaUnderlineText;
    /**
     * Lines still to be printed; fill removes them from the front, so the list shrinks as frames
     * are produced.
     */
    private List<JRPrintText> lineElements = new ArrayList();
    /**
     * Copy of the full line list taken at the end of evaluate; while its size still equals
     * lineElements' size, no line has been printed yet.
     */
    private List<JRPrintText> lineElements4Restore = new ArrayList();
    /**
     * Vertical step between lines: component height plus top margin, e.g. 20 + 4 = 24.
     */
    private int lineHeight;
    /**
     * Set by prepare and used by the next fill as the number of lines to move into the frame.
     */
    private int printLinesAmount;

    /**
     * Shares the same design component; the line lists stay empty until evaluate runs.
     */
    public MelriniaUnderlineTextFillComponent(MelriniaUnderlineTextFillComponent component) {
        this(component.getMelriniaUnderlineText());
    }

    public MelriniaUnderlineTextFillComponent(MelriniaUnderlineTextComponent melriniaUnderlineText) {
        this.melriniaUnderlineText = melriniaUnderlineText;
    }

    public void evaluate(byte evaluation) throws JRException {
        Integer minLinesNumber = this.melriniaUnderlineText.getMinLinesNumber();
        if (minLinesNumber == null) {
            minLinesNumber = Integer.valueOf(0);
        }

        Integer maxLinesNumber = this.melriniaUnderlineText.getMaxLinesNumber();
        if (maxLinesNumber == null) {
            maxLinesNumber = Integer.valueOf(Integer.MAX_VALUE);
        }

        // A minimum above the maximum, e.g. min 3 and max 2, stops the fill with an error before
        // any text is evaluated.
        if (maxLinesNumber.intValue() < minLinesNumber.intValue()) {
            throw new JRException("Значение параметра 'Maximum Number of Lines' (" + maxLinesNumber + ") меньше значения параметра 'Minimum Number of Lines' (" + minLinesNumber + ")");
        } else {
            Object expressionValue = fillContext.evaluate(this.melriniaUnderlineText.getTextFieldExpression(), evaluation);
            // A null value becomes the empty string, which split turns into one empty paragraph
            // and so one line. Trailing newlines add no lines, because split drops trailing empty
            // strings.
            String text = expressionValue == null ? "" : expressionValue.toString();
            String[] paragraphs = text.split("\\n");
            JRComponentElement componentElement = this.fillContext.getComponentElement();
            this.lineHeight = componentElement.getHeight() + this.melriniaUnderlineText.getTopMargin();
            int textWidth = componentElement.getWidth();
            JRLineBox lineBox = this.melriniaUnderlineText.getLineBox();
            // The left and right padding are subtracted from the width used for measuring, so the
            // wrapped text fits inside the padded box.
            Integer paddingsWidth = Integer.valueOf(lineBox.getLeftPadding().intValue() + lineBox.getRightPadding().intValue());
            String[] paragraphsArray = paragraphs;
            int paragraphsCount = paragraphs.length;

            int index;
            this.lineElements.clear();
            for (index = 0; index < paragraphsCount; ++index) {
                String paragraph = paragraphsArray[index];
                // isFirstLine is true only while no line has been collected, so only the first
                // paragraph's opening line is indented.
                List paragraphLines = this.splitParagraph(paragraph, textWidth, this.lineElements.isEmpty(), paddingsWidth.intValue());
                int allLinesSize = this.lineElements.size();
                int minSizes = paragraphLines.size();
                // only as many lines as still fit under the maximum are taken
                if (minSizes > maxLinesNumber.intValue() - allLinesSize) {
                    this.lineElements.addAll(paragraphLines.subList(0, maxLinesNumber.intValue() - allLinesSize));
                    break;
                }

                this.lineElements.addAll(paragraphLines);
            }

            // pad with empty underlined lines up to the minimum
            for (index = this.lineElements.size(); index < minLinesNumber.intValue(); ++index) {
                JRPrintText emptyLine = this.createTextElement("");
                emptyLine.setX(0);
                emptyLine.setWidth(textWidth);
                this.lineElements.add(emptyLine);
            }

            // A new list holding the same line objects, so rewind can rebuild the queue after fill
            // has emptied it.
            this.lineElements4Restore = new ArrayList(this.lineElements);
        }
    }

    /**
     * Example: lineHeight 24 and availableHeight 100 give 4 lines. If 6 lines remain, it asks for
     * 96 and flags overflow; if only 3 remain, it asks for 72 without overflow. Space below one
     * line height yields 0 lines.
     */
    public FillPrepareResult prepare(int availableHeight) {
        this.printLinesAmount = availableHeight / this.lineHeight;
        if (this.printLinesAmount >= this.lineElements.size()) {
            this.printLinesAmount = this.lineElements.size();
        }

        return FillPrepareResult.printStretch(this.printLinesAmount * this.lineHeight, this.printLinesAmount < this.lineElements.size());
    }

    public JRPrintElement fill() {
        JRComponentElement componentElement = this.fillContext.getComponentElement();
        // deduplicate may return an equal template that already exists instead of this new one, so
        // frames can share one template object.
        JRTemplateFrame template = this.deduplicate(new JRTemplateFrame(this.fillContext.getElementOrigin(), this.fillContext.getDefaultStyleProvider()));
        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(template, this.printElementOriginator);

        String label;
        // The label is added only to the first frame, before any line has been printed.
        if ((label = this.melriniaUnderlineText.getLabel()) != null && !label.isEmpty() && this.lineElements.size() == this.lineElements4Restore.size()) {
            printFrame.addElement(this.createLabel(label));
        }

        for (int indexLine = 0; indexLine < this.printLinesAmount; ++indexLine) {
            JRPrintText printText = this.lineElements.remove(0);
            // Each line is placed below the top margin in steps of lineHeight; with margin 4 and
            // step 24, the lines sit at y 4, 28 and 52.
            printText.setY(this.melriniaUnderlineText.getTopMargin() + indexLine * this.lineHeight);
            // Properties are copied from the component element onto every printed line, after the
            // line's own settings.
            ComponentsUtils.copyProperties(componentElement, printText);
            printFrame.addElement(printText);
        }

        printFrame.setX(componentElement.getX());
        printFrame.setY(this.fillContext.getElementPrintY());
        // The frame height equals the height prepare asked for, so the two stay in step.
        printFrame.setHeight(this.printLinesAmount * this.lineHeight);
        printFrame.setWidth(componentElement.getWidth());
        return printFrame;
    }

    public MelriniaUnderlineTextComponent getMelriniaUnderlineText() {
        return this.melriniaUnderlineText;
    }

    public void rewind() {
        // Only the line queue is reset; printLinesAmount is recomputed by the next prepare.
        this.lineElements = new ArrayList(this.lineElements4Restore);
    }

    /**
     * Wraps one paragraph into line elements. The opening line is measured at the width minus
     * indent and padding, and the rest at the full width minus padding. Each break offset is used
     * as a length counted from the start of the text left after the previous break. Example: a
     * 100-character paragraph with a first break at 30, then remainder offsets [40], gives lines
     * of 30, 40 and 30 characters.
     */
    private List<JRPrintText> splitParagraph(String paragraph, int textWidth, boolean isFirstLine, int paddingsWidth) {
        JasperReportsContext jrContext = this.fillContext.getFiller().getJasperReportsContext();
        List result = new ArrayList();
        int firstLineWidth = textWidth;
        Integer firstElementX = Integer.valueOf(0);
        if (isFirstLine) {
            firstLineWidth = textWidth - this.melriniaUnderlineText.getFirstLineIndent();
            firstElementX = Integer.valueOf(this.melriniaUnderlineText.getFirstLineIndent());
        }

        JRPrintText firstLineElement = this.createTextElement(paragraph);
        // The width is narrowed by the padding only for measuring; once a line is chosen, it is
        // reset to the full width so the padding sits inside it.
        firstLineElement.setWidth(firstLineWidth - paddingsWidth);
        short[] firstLineBreaks = ComponentsUtils.measureTextField(jrContext, firstLineElement, 1073741823, true).getLineBreakOffsets();
        // No break offsets means the whole paragraph fits on its opening line.
        if (firstLineBreaks.length == 0) {
            firstLineElement.setX(firstElementX.intValue());
            firstLineElement.setWidth(firstLineWidth);
            return Collections.singletonList(firstLineElement);
        } else {
            Short firstBreakPoint = Short.valueOf(firstLineBreaks[0]);
            firstLineElement = this.createTextElement(paragraph.substring(0, firstBreakPoint.shortValue()));
            firstLineElement.setWidth(firstLineWidth);
            firstLineElement.setX(firstElementX.intValue());
            result.add(firstLineElement);
            // the rest of the paragraph is measured again at the full width
            paragraph = paragraph.substring(firstBreakPoint.shortValue());
            JRPrintText lineElement = this.createTextElement(paragraph);
            lineElement.setWidth(textWidth - paddingsWidth);
            short[] lineBreaks = ComponentsUtils.measureTextField(jrContext, lineElement, 1073741823, true).getLineBreakOffsets();
            int lineBreaksSize = lineBreaks.length;

            for (int i = 0; i < lineBreaksSize; ++i) {
                Short breakPoint = Short.valueOf(lineBreaks[i]);
                JRPrintText element = this.createTextElement(paragraph.substring(0, breakPoint.shortValue()));
                element.setWidth(textWidth);
                element.setX(0);
                result.add(element);
                paragraph = paragraph.substring(breakPoint.shortValue());
            }

            // Whatever is left after the last break becomes the final line, even if it is empty.
            lineElement = this.createTextElement(paragraph);
            lineElement.setWidth(textWidth);
            lineElement.setX(0);
            result.add(lineElement);
            return result;
        }
    }

    /**
     * Builds the label in the first line's indent area, from x 0 to firstLineIndent, at the same y
     * as the first line.
     */
    private JRPrintText createLabel(String label) {
        JRComponentElement componentElement = this.fillContext.getComponentElement();
        JRBasePrintText textLabel = new JRBasePrintText(this.fillContext.getDefaultStyleProvider());
        textLabel.setText(label);
        textLabel.setX(0);
        textLabel.setY(this.melriniaUnderlineText.getTopMargin());
        textLabel.setWidth(this.melriniaUnderlineText.getFirstLineIndent());
        textLabel.setHeight(componentElement.getHeight());
        textLabel.setTextHeight(componentElement.getHeight());
        textLabel.setVerticalTextAlign(VerticalAlignEnum.getVerticalTextAlignEnum(this.melriniaUnderlineText.getVerticalTextAlign()));
        JRFont jrFont = this.melriniaUnderlineText.getLabelFont();
        if (jrFont == null) {
            // JRBasePrintText is itself a JRFont, so a blank element built with the default style
            // provider supplies the font values when no label font is set.
            jrFont = new JRBasePrintText(this.fillContext.getDefaultStyleProvider());
        }

        textLabel.setFontName(jrFont.getFontName());
        textLabel.setFontSize(jrFont.getOwnFontsize());
        textLabel.setBold(jrFont.isBold());
        textLabel.setItalic(jrFont.isItalic());
        textLabel.setUnderline(jrFont.isUnderline());
        textLabel.setStrikeThrough(jrFont.isStrikeThrough());
        textLabel.setPdfFontName(jrFont.getPdfFontName());
        textLabel.setPdfEncoding(jrFont.getPdfEncoding());
        textLabel.setPdfEmbedded(jrFont.isPdfEmbedded());
        return textLabel;
    }

    /**
     * Builds one line element with the component height, alignment, padding and font; a fresh
     * element is created for every measurement and every output line.
     */
    private JRPrintText createTextElement(String paragraph) {
        JRComponentElement componentElement = this.fillContext.getComponentElement();
        JRBasePrintText lineElement = new JRBasePrintText(this.fillContext.getDefaultStyleProvider());
        lineElement.setText(paragraph);
        lineElement.setHeight(componentElement.getHeight());
        lineElement.setTextHeight(componentElement.getHeight());
        lineElement.setVerticalTextAlign(VerticalAlignEnum.getVerticalTextAlignEnum(this.melriniaUnderlineText.getVerticalTextAlign()));
        JRLineBox lineBox = this.melriniaUnderlineText.getLineBox();
        Float lineWidth = lineBox.getBottomPen().getLineWidth();
        // A null or zero bottom pen width in the design becomes 1.0, so every line gets a visible
        // underline; any other width is kept.
        lineElement.getLineBox().getBottomPen().setLineWidth(lineWidth != null && lineWidth.floatValue() != 0.0F ? lineWidth.floatValue() : 1.0F);
        lineElement.getLineBox().setLeftPadding(lineBox.getLeftPadding());
        lineElement.getLineBox().setRightPadding(lineBox.getRightPadding());
        lineElement.getLineBox().setTopPadding(lineBox.getTopPadding());
        lineElement.getLineBox().setBottomPadding(lineBox.getBottomPadding());
        JRFont jrFont = this.melriniaUnderlineText.getFont();
        if (jrFont == null) {
            // With no font on the design, the fallback is a blank element whose font values come
            // from the default style provider, as for the label.
            jrFont = new JRBasePrintText(this.fillContext.getDefaultStyleProvider());
        }

        lineElement.setFontName(jrFont.getFontName());
        lineElement.setFontSize(jrFont.getOwnFontsize());
        lineElement.setBold(jrFont.isBold());
        lineElement.setItalic(jrFont.isItalic());
        lineElement.setUnderline(jrFont.isUnderline());
        lineElement.setStrikeThrough(jrFont.isStrikeThrough());
        lineElement.setPdfFontName(jrFont.getPdfFontName());
        lineElement.setPdfEncoding(jrFont.getPdfEncoding());
        lineElement.setPdfEmbedded(jrFont.isPdfEmbedded());
        // Sets the CSS class nowrap on the element in HTML export.
        lineElement.getPropertiesMap().setProperty("net.sf.jasperreports.export.html.class", "nowrap");
        return lineElement;
    }
}
