/*
 * Line wrapper for report text that measures each paragraph with a LineBreakMeasurer driven by a
 * WordBreakIterator, instead of the inherited breaking. init must run before startParagraph, which
 * creates the measurer that paragraphPosition and nextLine then read.
 */
package com.melrinia.ibank.export;

import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;

import net.sf.jasperreports.engine.fill.ComplexTextLineWrapper;
import net.sf.jasperreports.engine.fill.TextLayoutLine;
import net.sf.jasperreports.engine.fill.TextLine;
import net.sf.jasperreports.engine.fill.TextMeasureContext;

class ParagraphLineWrapper extends ComplexTextLineWrapper {
    private LineBreakMeasurer measurer;
    private TextMeasureContext measureContext;

    @Override
    public void init(TextMeasureContext textMeasureContext) {
        super.init(textMeasureContext);
        this.measureContext = textMeasureContext;
    }

    @Override
    protected void startParagraph(AttributedCharacterIterator allParagraphText, boolean rightToLeft) {
        super.startParagraph(allParagraphText, rightToLeft);
        WordBreakIterator breakIterator = new WordBreakIterator();
        // A new measurer for each paragraph starts its position at the paragraph start.
        measurer = new LineBreakMeasurer(allParagraphText, breakIterator, measureContext.getFontRenderContext());
    }

    @Override
    public int paragraphPosition() {
        return measurer.getPosition();
    }

    @Override
    public TextLine nextLine(float wrappingWidth, int lineStartOffset, boolean whitespaceHanging) {
        // The width and offset limit go straight to the measurer, and a null layout is returned as
        // null.
        TextLayout layout = measurer.nextLayout(wrappingWidth, lineStartOffset, whitespaceHanging);
        return layout == null ? null : new TextLayoutLine(layout);
    }
}
