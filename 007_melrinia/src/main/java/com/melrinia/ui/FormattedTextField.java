/*
 * Swing formatted text field whose width is counted in '0' characters, with its own UI class ID
 * and a pluggable Format. setFormat turns a BaseNumberFormat into a DecimalFormat that uses space
 * grouping, a '.' decimal point and truncation. It also installs the formatter factory, adds an
 * input filter when no formatter results, and attaches the max-length listener. getTextValue
 * strips that decoration back off the text. setFont clears the cached column width, so the size
 * follows font changes.
 */
package com.melrinia.ui;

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

public class FormattedTextField extends JFormattedTextField implements
		FormatHolder {

	private static final String uiClassId = "MelriniaTextFieldUI";
	/**
	 * Zero means the width has not been measured yet.
	 */
	private int cachedColumnWidth = 0;

	Format format;

	/**
	 * Слушатель изменений документа поля
	 */
	private MaxLengthFocusListener documentListener;

	private boolean interactive;

	/**
	 * Разрешено ли неполное заполнение поля
	 */
	boolean allowPartial = true;

	public FormattedTextField() {
		super();
		documentListener = new MaxLengthFocusListener(this);
		interactive = true;
		// PERSIST leaves the typed text in place on focus loss, neither committing nor reverting
		// it, even if it does not parse.
		setFocusLostBehavior(JFormattedTextField.PERSIST);
		addKeyListener(new SelectionKeyListener(this));
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean value) {
		this.interactive = value;
	}

	/**
	 * Returns the cached column width, that is the width of the '0' character
	 * in the current font
	 * 
	 * @return int column width
	 */
	@Override
	protected int getColumnWidth() {
		if (cachedColumnWidth == 0) {
			FontMetrics metrics = getFontMetrics(getFont());
			cachedColumnWidth = metrics.charWidth('0');
		}
		return cachedColumnWidth;
	}

	/**
	 * Calculated preferred dimension size
	 */
	@Override
	public Dimension getPreferredSize() {
		Font font = getFont();
		if (font == null)
			return new Dimension(30, 18);

		FontMetrics metrics = getFontMetrics(font);
		// A column count below 1 falls back to 20. For example, with insets 2 and 2 and a '0'
		// width of 7, the width is 2 + 7*20 + 2 + 5 = 149.
		final int cols = (getColumns() < 1) ? 20 : getColumns();

		Dimension size = new Dimension();
		Insets insets = getInsets();
		int columnWidth = getColumnWidth();
		size.width = insets.left + columnWidth * cols + insets.right + 5;
		size.height = insets.top + metrics.getHeight() + insets.bottom;
		return size;
	}

	@Override
	public Dimension getMinimumSize() {
		// Minimum equals preferred, so layouts cannot shrink the field below its computed width.
		return getPreferredSize();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// Clearing the cache makes the next getColumnWidth measure the new font.
		cachedColumnWidth = 0;
	}

	/**
	 * Set or replace own format for a field. Each field has different own
	 * rules.
	 * 
	 * @param fmt
	 *            The format to set.
	 */
	public void setFormat(Format fmt) {
		Format old = this.format;
		this.format = createDisplayFormat(fmt);

		// The event reports the caller's format, not the derived display format stored in the
		// field.
		firePropertyChange("format", old, fmt);
		setFormatterFactory(new MelriniaFormatterFactory());

		AbstractDocument document = (AbstractDocument) super.getDocument();
		// The filter is installed only when the factory yields no formatter for this field.
		if (getFormatter() == null) {
			FormattedInputFilter filter = new FormattedInputFilter(0, true, fmt);
			document.setDocumentFilter(filter);
		}
		document.addDocumentListener(documentListener);
		updateUI();
	}

	private Format createDisplayFormat(Format original) {
		if (original instanceof BaseNumberFormat) {
			BaseNumberFormat format = (BaseNumberFormat) original;
			DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
			formatSymbols.setGroupingSeparator(' ');
			formatSymbols.setDecimalSeparator('.');
			DecimalFormat decimalFormat = new DecimalFormat();
			decimalFormat.setDecimalFormatSymbols(formatSymbols);
			decimalFormat.setGroupingSize(3);
			// DOWN truncates extra fraction digits: with scale 2, 1.239 shows as 1.23.
			decimalFormat.setRoundingMode(RoundingMode.DOWN);
			decimalFormat.setParseBigDecimal(true);

			int decimalPlaces = format.getScale();
			if (decimalPlaces > 0) {
				decimalFormat.setGroupingUsed(true);
				// With scale 2 and max length 15, this allows 15 - 1 - 2 = 12 integer digits.
				decimalFormat.setMaximumIntegerDigits(format.getMaxLength() - 1
						- decimalPlaces);
				decimalFormat.setMaximumFractionDigits(decimalPlaces);
				decimalFormat.setMinimumFractionDigits(decimalPlaces);
			} else {
				// At scale 0, parsing stops at the integer part, there is no grouping, and the
				// whole max length goes to integer digits.
				decimalFormat.setParseIntegerOnly(true);
				decimalFormat.setGroupingUsed(false);
				decimalFormat.setMaximumIntegerDigits(format.getMaxLength());
			}
			return decimalFormat;
		} else {
			return original;
		}
	}

	public Format getFormat() {
		return format;
	}

	public String getTextValue() {
		String text = super.getText();
		// Removes every whitespace character, so a grouped value such as "1 234" reads as "1234".
		if (format instanceof SpacedThousandsFormat) {
			// убираем разделители разрядов из числового значения и пробелы с
			// краев
			text = text.replaceAll("\\s", "");
		} else if (format instanceof CharFormatter) {
			text = text.trim();
			// Trims, then repeatedly drops a trailing dot and trims again: "ABC. ." becomes "ABC.
			// ", then "ABC.", then "ABC".
			while (text.endsWith(".")) { // убираем завершающие точки
				text = text.substring(0, text.length() - 1).trim();
			}
		} else if (format instanceof DecimalFormat
				&& ((DecimalFormat) format).isGroupingUsed()) {
			// убираем разделители разрядов из числового значения и пробелы с
			// краев
			text = text.replaceAll("\\s", "");
		}
		return text;
	}

	@Override
	public String getUIClassID() {
		return uiClassId;
	}

	public void setAllowPartial(boolean value) {
		allowPartial = value;
	}

}
