/*
 * Measures styled text for JasperReports so that line-break candidates lie only where a
 * non-whitespace character follows whitespace.
 * ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords turns the resulting break offsets
 * into newlines. The constructor builds a measure context and initialises one
 * WhitespaceBreakTextLineWrapper. measure starts that wrapper on the text before delegating, and
 * renderParagraph always hands the superclass this wrapper. For each paragraph the wrapper drives
 * a LineBreakMeasurer whose candidates come from a WhitespaceBreakIterator.
 */
package com.melrinia.ibank.print.components;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;

import net.sf.jasperreports.engine.JRCommonText;
import net.sf.jasperreports.engine.JRPropertiesHolder;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fill.ComplexTextLineWrapper;
import net.sf.jasperreports.engine.fill.JRMeasuredText;
import net.sf.jasperreports.engine.fill.TextLayoutLine;
import net.sf.jasperreports.engine.fill.TextLine;
import net.sf.jasperreports.engine.fill.TextLineWrapper;
import net.sf.jasperreports.engine.fill.TextMeasureContext;
import net.sf.jasperreports.engine.fill.TextMeasurer;
import net.sf.jasperreports.engine.util.JRStyledText;

/**
 * TextMeasurer со специальными TextLineWrapper и BreakIterator, позволяющими использовать в качестве точек переноса строки
 * только позиции после пробельных символов.
 */
class WhitespaceBreakTextMeasurer extends TextMeasurer {

    /**
     * One wrapper per measurer, initialised in the constructor; it must be started on each text
     * before the superclass renders paragraphs.
     */
    private TextLineWrapper textLineWrapper = new WhitespaceBreakTextLineWrapper();

    /**
     *
     * @param reportsContext контекст печати
     * @param textField поле на котором происходит замер
     */
    public WhitespaceBreakTextMeasurer(final JasperReportsContext reportsContext, final JRCommonText textField) {
        super(reportsContext, textField);
        // Gives the wrapper the same reports context, element, properties holder and font render
        // context that this measurer uses.
        TextMeasureContext measureContext =
                new TextMeasureContext() {
                    @Override
                    public JasperReportsContext getJasperReportsContext() {
                        return reportsContext;
                    }

                    @Override
                    public JRCommonText getElement() {
                        return textField;
                    }

                    @Override
                    public JRPropertiesHolder getPropertiesHolder() {
                        return getTextPropertiesHolder();
                    }

                    @Override
                    public boolean isIgnoreMissingFont() {
                        return false;
                    }

                    @Override
                    public FontRenderContext getFontRenderContext() {
                        return WhitespaceBreakTextMeasurer.this.getFontRenderContext();
                    }
                };
        textLineWrapper.init(measureContext);
    }

    @Override
    public JRMeasuredText measure(JRStyledText text, int offset, int availableHeight, boolean indentFirstLine, boolean canOverflow) {
        // Starting the wrapper here points it at this text; otherwise it would keep whatever text
        // an earlier call gave it.
        textLineWrapper.start(text);
        return super.measure(text, offset, availableHeight, indentFirstLine, canOverflow);
    }

    @Override
    protected boolean renderParagraph(TextLineWrapper textLineWrapper, int availableHeight, String textEnd) {
        // The wrapper chosen by the superclass is ignored, so every paragraph is broken through
        // the whitespace-only iterator.
        return super.renderParagraph(this.textLineWrapper, availableHeight, textEnd);
    }


    /**
     * Итератор, позволяющий разбивать строку только после пробельных символов
     */
    static class WhitespaceBreakIterator extends BreakIterator {

        /**
         * Before setText the iterator has no text and a single break at 0, so first, last and
         * current all return 0.
         */
        private char[] text = new char[0];
        private int[] breaks = new int[] {0};
        private int pos = 0;

        private WhitespaceBreakIterator() {}

        @Override
        public void setText(CharacterIterator newText) {
            int begin = newText.getBeginIndex();
            this.text = new char[newText.getEndIndex() - begin];
            // there cannot be more breaks than characters
            int[] breaks = new int[text.length + 1];
            int pos = 0;
            breaks[pos++] = begin;
            int index = 0;
            boolean prevWhitespace = false;
            for (char c = newText.first(); c != CharacterIterator.DONE; c = newText.next()) {
                text[index] = c;
                boolean whitespace = Character.isWhitespace(c);
                if (prevWhitespace && !whitespace) {
                    // A break is recorded at the first character of each word that follows
                    // whitespace, shifted by begin. For "ab  cd e" with begin 0 this gives 0, 4
                    // and 7, and the end adds 8. The array of size length+1 is always large enough
                    // for these breaks.
                    breaks[pos++] = index + begin;
                }
                prevWhitespace = whitespace;
                index++;
            }
            // Empty text keeps only the begin break, so first and last coincide and next returns
            // DONE at once.
            if (text.length > 0) {
                breaks[pos++] = text.length + begin;
            }

            this.breaks = new int[pos];
            System.arraycopy(breaks, 0, this.breaks, 0, pos);
        }

        @Override
        public CharacterIterator getText() {
            // Returns a fresh iterator over the copied characters, whose indices start at 0 even
            // if the source began elsewhere.
            return new StringCharacterIterator(new String(text));
        }

        @Override
        public int first() {
            pos = 0;
            return breaks[pos];
        }

        @Override
        public int last() {
            pos = breaks.length - 1;
            return breaks[pos];
        }

        @Override
        public int current() {
            return breaks[pos];
        }

        @Override
        public int next() {
            // At the last break, DONE is returned and the position is left unchanged; previous
            // behaves the same at the first break.
            if (pos == breaks.length - 1) {
                return DONE;
            }
            pos++;
            return breaks[pos];
        }

        @Override
        public int previous() {
            if (pos == 0) {
                return DONE;
            }
            pos--;
            return breaks[pos];
        }

        @Override
        public int next(int n) {
            return checkhit(pos + n);
        }

        @Override
        public int following(int offset) {
            return adjacent(offset, 1);
        }

        @Override
        public int preceding(int offset) {
            return adjacent(offset, -1);
        }

        /**
         * Moves only to an index inside breaks; an out-of-range target returns DONE and leaves the
         * position unchanged.
         */
        private int checkhit(int newPos) {
            if (newPos < 0 || newPos >= breaks.length) {
                return DONE;
            }
            pos = newPos;
            return breaks[newPos];
        }

        private int adjacent(int offset, int direction) {
            // binarySearch needs breaks sorted, which holds because setText adds them in
            // increasing order.
            int checkPos = Arrays.binarySearch(this.breaks, offset);
            int adjust;
            if (checkPos >= 0) {
                // exactly matched
                adjust = 0;
            } else {
                // direct match not found, retrieve the index of previous or next
                checkPos = Math.abs(checkPos);
                // On a miss, binarySearch returns -(insertion)-1, so abs gives insertion+1. With
                // [0, 4, 7, 8], following(5) lands on index 3+1-2=2 (break 7), and preceding(5)
                // lands on 3-1-1=1 (break 4). An exact hit moves one step, so following(4) also
                // gives 7.
                adjust =  direction < 0 ? -1 : -2;
            }

            return checkhit(checkPos + direction + adjust);
        }
    }

    /**
     * TextLineWrapper использующий WhitespaceBreakIterator для разбиения текста.
     */
    static class WhitespaceBreakTextLineWrapper extends ComplexTextLineWrapper {
        /**
         * Recreated for every paragraph; paragraphPosition and nextLine depend on startParagraph
         * having run first.
         */
        private LineBreakMeasurer lineMeasurer;
        private TextMeasureContext context;

        private WhitespaceBreakTextLineWrapper() {}

        @Override
        public void init(TextMeasureContext context) {
            super.init(context);
            // Kept to supply the font render context each time a paragraph starts.
            this.context = context;
        }

        @Override
        protected void startParagraph(AttributedCharacterIterator textIterator, boolean rotated) {
            super.startParagraph(textIterator, rotated);
            // LineBreakMeasurer passes the paragraph text to this iterator, so breaks are computed
            // afresh for each paragraph.
            BreakIterator breakIterator = new WhitespaceBreakIterator();
            lineMeasurer = new LineBreakMeasurer(textIterator, breakIterator, context.getFontRenderContext());
        }

        @Override
        public int paragraphPosition() {
            return lineMeasurer.getPosition();
        }

        @Override
        public TextLine nextLine (float rightTabstop, int paragraphEnd, boolean fillWhitespace) {
            // nextLayout returns null when fillWhitespace is true and the whole next word does not
            // fit within rightTabstop; that null is passed on as no line.
            TextLayout layout = lineMeasurer.nextLayout(rightTabstop, paragraphEnd, fillWhitespace);
            if (layout == null) {
                return null;
            }
            return new TextLayoutLine(layout);
        }

    }

}
