/*
 * Swing formatted text field whose width is measured in digit widths and whose input format can be
 * changed at run time. setFormat turns a money format into a space-grouped DecimalFormat, installs
 * a formatter factory, adds a document filter when that factory gives no formatter, adds a
 * document listener, and can refresh the UI. getNormalizedText reads the raw text back and strips
 * grouping spaces or trailing date dots according to the type of the current format.
 */
package com.melrinia.util;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;

import javax.swing.JFormattedTextField;
import javax.swing.text.AbstractDocument;

public class AliasTextField extends JFormattedTextField {

    private static final String UI_CLASS_ID = "MelriniaTextFieldUI";
    /**
     * Zero means not yet measured; getColumnWidth fills it lazily and setFont resets it, so the
     * next call measures the new font.
     */
    private int cachedColumnWidth = 0;
    Format format;
    private AutoAdvanceListener documentListener = new AutoAdvanceListener(this);
    private boolean commitOnLostFocus;
    private boolean stripSpaces;
    boolean autoFormat = true;

    public AliasTextField() {
        super();
        commitOnLostFocus = true;
        // PERSIST keeps edited text when focus leaves, neither committing nor reverting it; the
        // commitOnLostFocus flag is only stored here.
        setFocusLostBehavior(JFormattedTextField.PERSIST);
        setMargin(new Insets(0, 3, 0, 0));
        addKeyListener(new SelectionDeleteListener(this));
    }

    public boolean isStripSpaces() {
        return stripSpaces;
    }

    public void setStripSpaces(boolean stripSpaces) {
        this.stripSpaces = stripSpaces;
    }

    @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    public boolean isCommitOnLostFocus() {
        return commitOnLostFocus;
    }

    public void setCommitOnLostFocus(boolean commitLostFocus) {
        this.commitOnLostFocus = commitLostFocus;
    }

    @Override
    protected int getColumnWidth() {
        if (cachedColumnWidth == 0) {
            // One column is the width of the digit '0', so a field sized for n columns fits about
            // n digits.
            cachedColumnWidth = getFontMetrics(getFont()).charWidth('0');
        }

        return cachedColumnWidth;
    }

    @Override
    public Dimension getPreferredSize() {
        Font font = this.getFont();
        if (font == null) {
            return new Dimension(30, 18);
        }
        FontMetrics fm = getFontMetrics(font);
        int rows = getColumns() < 1 ? 20 : getColumns();
        Dimension size = new Dimension(0, 0);
        Insets i = this.getInsets();
        // A zero or negative column count falls back to 20. For example, with '0' 7 pixels wide
        // and no columns set, the width is the left and right insets plus 140 plus 4.
        size.width = i.left + (getColumnWidth() * rows) + i.right + 4;
        size.height = i.top + fm.getHeight() + i.bottom;
        return size;
    }

    @Override
    public Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    public Format getFormat() {
        return this.format;
    }
    
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        this.cachedColumnWidth = 0;
    }

    public void setFormat(Format f, boolean notifyUI) {
        Format oldFormat = format;
        this.format = toDecimalFormat(f);
        // Listeners receive the format as it was passed in, while the field keeps the converted
        // one.
        firePropertyChange("format", oldFormat, f);

        setFormatterFactory(new MaskedFormatterFactory());
        AbstractDocument doc = (AbstractDocument) this.getDocument();
        if (this.getFormatter() == null) {
            // The filter is installed only when the new factory gives this field no formatter.
            doc.setDocumentFilter(new FormatDocumentFilter(f));
        }
        doc.addDocumentListener(documentListener);
        if (notifyUI) {
            this.updateUI();
        }
    }

    public void setFormat(Format f) {
        setFormat(f, true);
    }

    private Format toDecimalFormat(Format f) {
        if (f instanceof MoneyFormat) {
            MoneyFormat mf = (MoneyFormat) f;
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setGroupingSeparator(' ');
            dfs.setDecimalSeparator('.');
            DecimalFormat format = new DecimalFormat();
            format.setDecimalFormatSymbols(dfs);
            format.setGroupingSize(3);
            int fractionDigits = mf.getFractionDigits();
            if (fractionDigits > 0) {
                format.setGroupingUsed(true);
                // For example, a max length of 10 with 2 fraction digits leaves 10 - 1 - 2 = 7
                // integer digits.
                format.setMaximumIntegerDigits(mf.getMaxLength() - 1 - fractionDigits);
                format.setMaximumFractionDigits(fractionDigits);
                format.setMinimumFractionDigits(fractionDigits);
            } else {
                // Without fraction digits the whole max length goes to integer digits, and parsing
                // stops at the decimal point.
                format.setParseIntegerOnly(true);
                format.setGroupingUsed(false);
                format.setMaximumIntegerDigits(mf.getMaxLength());
            }
            return format;
        }
        return f;
    }

    /**
     * Gets input value without groupings and extra masks
     */
    public String getNormalizedText() {
        String value = super.getText();
        if (format instanceof AmountFormat || format instanceof DottedNumberFormat) {
            value = value.replaceAll("\\s", "");
        } else if (format instanceof DateMaskFormatter) {
            value = value.trim();
            while (value.endsWith(".")) {
                value = value.substring(0, value.length() - 1).trim();
            }
        } else if (format instanceof DecimalFormat) {
            if (((DecimalFormat) format).isGroupingUsed()) {
                value = value.replaceAll("\\s", "");
            }
        } else if (format instanceof DateTimeMaskFormat) {
            if (value.isEmpty()) {
                return value;
            }
            // The date is the first 9 characters and the time is characters 11 to 14; each is
            // empty when the text is too short for it.
            String date = value.length() > 8 ? value.substring(0, 9) : "";
            String time = value.length() > 14 ? value.substring(11, 15) : "";
            date = date.trim();
            while (date.endsWith(".")) {
                date = date.substring(0, date.length() - 1).trim();
            }
            // An empty date with a one-character time counts as no input; otherwise the text is
            // returned unchanged, since date and time only serve this test.
            if (date.length() == 0 && time.trim().length() == 1) {
                return "";
            }
        }
        return value;
    }
}
