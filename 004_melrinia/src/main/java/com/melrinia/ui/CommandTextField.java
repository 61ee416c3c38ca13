/*
 * Formatted text field whose width comes from the width of the digit '0' in its font. Its Format
 * is installed through setFormat: a DecimalInputFormat is turned into a DecimalFormat with space
 * grouping, dot decimals and truncation, a formatter factory is installed and a document listener
 * attached. getNormalizedText strips what such formats add, so the raw text can be parsed. The
 * Selectable flag is a plain boolean, separate from Swing's editable property.
 */
package com.melrinia.ui;

import com.melrinia.util.FormatDocumentFilter;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;

import javax.swing.JFormattedTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

public class CommandTextField extends JFormattedTextField implements Selectable {
  private static final String UI_CLASS_ID = "MelriniaTextFieldUI";

  /**
   * Width of '0' in the current font; zero means not yet measured, and setFont resets it to zero.
   */
  private int columnWidthCache = 0;
  Format format;
  private AutoFocusTransferListener documentListener = new AutoFocusTransferListener(this);
  private boolean editable;
  boolean autoFormat = true;

  public CommandTextField() {
    editable = true;
    // PERSIST keeps the typed text in the field on focus loss, even when it does not parse.
    setFocusLostBehavior(JFormattedTextField.PERSIST);
    addKeyListener(new DeleteKeyCaretListener(this));

  }

  @Override
  public boolean isSelected() {
    return editable;
  }

  @Override
  public void setSelected(boolean selected) {
    editable = selected;
  }

  @Override
  protected int getColumnWidth() {
    if (columnWidthCache == 0) {
      columnWidthCache = getFontMetrics(getFont()).charWidth('0');
    }
    return columnWidthCache;
  }

  @Override
  public Dimension getPreferredSize() {
    Font font = getFont();
    if (font == null) {
      return new Dimension(30, 18);
    }
    FontMetrics fm = getFontMetrics(font);
    // Fewer than one column counts as 20. Example: 10 columns, a '0' width of 7 and insets of 2 on
    // each side give 2 + 70 + 2 + 5 = 79 pixels wide.
    int textLen = (getColumns() < 1) ? 20 : getColumns();
    Dimension res = new Dimension(0, 0);
    Insets ins = getInsets();
    res.width = ins.left + getColumnWidth() * textLen + ins.right + 5;
    res.height = ins.top + fm.getHeight() + ins.bottom;
    return res;
  }

  @Override
  public Dimension getMinimumSize() {
    // Minimum equals preferred, so layouts cannot shrink the field below its computed width.
    return getPreferredSize();
  }

  /**
   * Sets font, installed for this component and re-calculates a preferable size.
   */
  @Override
  public void setFont(Font newFont) {
    super.setFont(newFont);
    columnWidthCache = 0;
  }

  public void setFormat(Format aFormat) {
    Format lastFormat = format;
    // The stored format may be a newly built DecimalFormat, while the property event and any
    // document filter receive the format as passed.
    format = createNumberFormat(aFormat);
    firePropertyChange("format", lastFormat, aFormat);
    setFormatterFactory(new MaskedFormatterFactory());
    AbstractDocument doc = (AbstractDocument) getDocument();
    // A FormatDocumentFilter is installed only when the new factory yields no formatter for this
    // field.
    if (getFormatter() == null) {
      DocumentFilter filter = new FormatDocumentFilter(aFormat);
      doc.setDocumentFilter(filter);
    }
    doc.addDocumentListener(documentListener);

    updateUI();
  }

  private Format createNumberFormat(Format srcFormat) {
    if (srcFormat instanceof DecimalInputFormat) {
      DecimalInputFormat decFormat = (DecimalInputFormat) srcFormat;
      DecimalFormatSymbols symbols = new DecimalFormatSymbols();
      symbols.setGroupingSeparator(' ');
      symbols.setDecimalSeparator('.');
      DecimalFormat numericFormat = new DecimalFormat();
      numericFormat.setDecimalFormatSymbols(symbols);
      numericFormat.setGroupingSize(3);
      // DOWN truncates extra fraction digits when formatting instead of rounding them.
      numericFormat.setRoundingMode(RoundingMode.DOWN);
      numericFormat.setParseBigDecimal(true);
      int scale = decFormat.getScale();
      if (scale > 0) {
        numericFormat.setGroupingUsed(true);
        // One position of maxLength is kept for the decimal point. Example: maxLength 10 and scale
        // 2 allow 10 - 1 - 2 = 7 integer digits.
        numericFormat.setMaximumIntegerDigits(decFormat.getMaxLength() - 1 - scale);
        numericFormat.setMaximumFractionDigits(scale);
        numericFormat.setMinimumFractionDigits(scale);
      } else {
        // With no scale, the whole maxLength is integer digits, only whole numbers parse and no
        // grouping is shown.
        numericFormat.setParseIntegerOnly(true);
        numericFormat.setGroupingUsed(false);
        numericFormat.setMaximumIntegerDigits(decFormat.getMaxLength());
      }
      return numericFormat;
    }

    return srcFormat;
  }

  /** Returns format, associated with this field.
   *
   */
  public Format getFormat() {
    return format;
  }

  /** Gets the text with grouping white spaces removed or, for dotted dates,
   *  trailing dots trimmed.
   *
   */
  public String getNormalizedText() {
    String value = super.getText();
    if (format instanceof GroupingNumberFormat) {
      // Removes every whitespace character, so "1 234.50" becomes "1234.50".
      value = value.replaceAll("\\s", ""); //$NON-NLS-1$
    } else if (format instanceof DotDateFormat) {
      value = value.trim();
      // Trailing dots and the spaces around them are removed repeatedly. Example: "12.03. ."
      // becomes "12.03. ", which is trimmed to "12.03." and then cut to "12.03".
      while (value.endsWith(".")) { //$NON-NLS-1$
        value = value.substring(0, value.length() - 1).trim();
      }
    } else if ((format instanceof DecimalFormat) && ((DecimalFormat) format).isGroupingUsed()) {
      value = value.replaceAll("\\s", ""); //$NON-NLS-1$
    }

    return value;
  }

  /** Specifies the UI class Id, needed for Laf looking.
   */
  @Override
  public String getUIClassID() {
    return UI_CLASS_ID;
  }

  public void setAutoFormat(boolean flag) {
    autoFormat = flag;
  }
}
