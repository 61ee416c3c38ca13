/*
 * Keeps a formatted decimal field in a fixed-width, overtype style of editing by intercepting
 * removals and replacements before they reach the wrapped default filter. The owner supplies the
 * text field (for caret moves), the DecimalFormat whose maximum integer and fraction digits set
 * the full width, and the parser used to detect a zero value. A field is full when its text
 * without spaces has max integer + max fraction + 1 characters, e.g. "123.45" for 3 and 2.
 * Insertions pass through unchanged.
 */
package com.melrinia.ui;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class DecimalDocumentFilter extends DocumentFilter {
	/**
	 * Receives every edit this filter does not handle itself.
	 */
	final DocumentFilter delegate;
	final FormattedNumberFormatter owner;

	DecimalDocumentFilter( FormattedNumberFormatter owner, DocumentFilter default_filter ) {
		super();
		this.owner = owner;
		delegate = default_filter;
	}

	@Override
	public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
			throws BadLocationException {
		Document document = fb.getDocument();
		String text = document.getText(0, document.getLength());
		// The removed text is read before any change, so later checks work on the original
		// selection.
		String substr = text.substring(offset, offset + length);

		// Deleting only the point or a single space instead removes the character just left of it,
		// so the separator is kept.
		if (".".equals(substr) || " ".equals(substr)) {
			delegate.remove(fb, offset - 1, 1);

			text = document.getText(0, document.getLength());
			if (".".equals(substr)) {
				owner.getFormattedTextField().setCaretPosition(text.indexOf("."));
			} else {
				if (offset > 1) {
					int caretPosition = owner.getFormattedTextField().getCaretPosition();
					owner.getFormattedTextField().setCaretPosition(caretPosition + 2);
				}
			}
		} else { // для выделенной группы
			int pointIndex = substr.indexOf(".");
			if (-1 != pointIndex) {
				// выборка содержит '.': удаляем всё выделенное, кроме неё

				for (int i = length; i >= 1; i--) {
					if (!".".equals(document.getText(0, document.getLength()).substring(
							offset + i - 1, offset + i)))
						fb.remove(offset + i - 1, 1);
				}
				// If nothing but the point is left, the point goes too.
				if (".".equals(document.getText(0, document.getLength())))
					delegate.remove(fb, 0, 1);

				// An empty removal through the delegate, which changes no text.
				delegate.remove(fb, 0, 0);
				owner.getFormattedTextField().setCaretPosition(offset);
			} else
				// выборка не содержит '.'
				delegate.remove(fb, offset, length);
		}
	}

	@Override
	public void insertString(DocumentFilter.FilterBypass fb, int offset, String string,
			AttributeSet attr) throws BadLocationException {
		delegate.insertString(fb, offset, string, attr);
	}

	@Override
	public void replace(DocumentFilter.FilterBypass fb, int offset, int length,
										String repl_text, AttributeSet attrs) throws BadLocationException {
		Document document = fb.getDocument();
		int fieldLength = document.getLength();
		
		boolean delegateDone = false;
		boolean skipZeroReplacement = false;
		boolean checkCaretAtPoint = false;

		String fieldContent = document.getText(0, fieldLength);
		int fieldPosition = owner.getFormattedTextField().getCaretPosition();

		Format f = owner.getFormat();
		DecimalFormat  df = (DecimalFormat)f;
		int quantityUnSignDigitsLeftFrom = df.getMaximumIntegerDigits();
		int quantityUnSignDigitsRightFrom = df.getMaximumFractionDigits();

		// The format has already been cast to DecimalFormat above, so the instanceof test here
		// only guards the content check.
		if (f instanceof DecimalFormat && fieldContent != null && fieldContent.length() > 0) {
			// With the caret at the end and nothing selected, the edit is dropped, so a full or
			// settled field is not extended.
			if( fieldPosition == fieldContent.length()
					&& length == 0 ) {

				return;
			}

			if (fieldPosition == 0) {
				try {
					// Typing a digit into a zero value starts one character further right; the
					// caret is pulled back by one afterwards.
					if (isZeroValue(fieldContent) && !"".equals(repl_text) && !repl_text.startsWith("-")) {

						skipZeroReplacement = true;
						offset = offset + 1;
					}
					else {
						// A full field with a partial selection has its first character
						// overwritten, and the caret is placed after it, skipping a following
						// space.
						if (fieldContent.replaceAll(" ", "").length() == quantityUnSignDigitsLeftFrom + quantityUnSignDigitsRightFrom + 1
							&& fieldContent.length() != length) {

							// Set before charAt, so an empty replacement throws, is swallowed, and
							// leaves the field unchanged.
							delegateDone = true;
							char[] newVal = (owner.getFormattedTextField().getText()).toCharArray();
							if (null != newVal) {
								newVal[0] = repl_text.charAt(0);
								delegate.replace(fb, 0, 1, repl_text, attrs);

								if (' ' == newVal[1])
									owner.getFormattedTextField().setCaretPosition(2);
								else
									owner.getFormattedTextField().setCaretPosition(1);
							}
						}
					}
				} catch (Exception ex) {
					// ничего не делаем, просто обрабатываем как обычно
				}
			}
			else {
				if (fieldPosition < fieldContent.length()) {

					String tmpStr = fieldContent.substring(0, fieldPosition).replaceAll(" ", "");

					if (".".equals(fieldContent.substring(fieldPosition, fieldPosition + 1))) {
						// Значение до курсора содержит максимальное кол-во символов
						if (tmpStr.length() == quantityUnSignDigitsLeftFrom) {

							offset++;
							delegate.remove(fb, offset, 1);
							delegate.insertString(fb, offset, repl_text, attrs);
							delegateDone = true;
						}
						else {
							checkCaretAtPoint = true;
						}
					}
					else {
						// Значение содержит максимальное кол-во символов
						if (fieldContent.replaceAll(" ", "").length()
							== quantityUnSignDigitsLeftFrom + quantityUnSignDigitsRightFrom + 1) {

							// Full field: the character at the caret is removed and the new one
							// inserted, so the width stays the same.
							delegateDone = true;
							
							// действительно ли поле сделали короче перескакиванием через ведущие пробелы?
							boolean wasExtendedOfSpaces = false;
							int caretPosition_before = owner.getFormattedTextField().getCaretPosition();

							try {
								if (" ".equals(fieldContent.substring(fieldPosition, fieldPosition + 1))) {
									offset++;
									wasExtendedOfSpaces = true;
								}
								delegate.remove(fb, offset, 1);

								// Проверяем, находится ли курсор позиционально за точкой
								if (fieldContent.replaceAll(" ", "").length()
									== quantityUnSignDigitsLeftFrom + quantityUnSignDigitsRightFrom + 1) {

									boolean noPointBeforeCaret = true;
									// Checks up to maxFrac characters before the caret; for
									// "123.45" with caret 5 and 2 fraction digits it tests indices
									// 3 and 4 and finds the point at 3.
									for( int i = quantityUnSignDigitsRightFrom > fieldPosition
											? fieldPosition
											: quantityUnSignDigitsRightFrom
										; i > 0
										; i-- )
										if( ".".equals( fieldContent.substring( fieldPosition - i, fieldPosition - (i - 1) ) ) ) {
											noPointBeforeCaret = false;
											break;
									}

									if( noPointBeforeCaret )
										offset--;
								}
								delegate.insertString(fb, offset, repl_text, attrs);

								int caretPosition_after = owner.getFormattedTextField().getCaretPosition();
								// A jump of more than one position without a skipped space is
								// pulled back by one.
								if (1 < caretPosition_after - caretPosition_before) {
									
									// перескочили через пробелы, но не взяли
									// цифрку, значит бекспейс
									if( !wasExtendedOfSpaces )
										owner.getFormattedTextField().setCaretPosition(caretPosition_after-1);
								}
							}
							catch (Exception ex) {
								// ничего не делаем, просто обрабатываем как обычно
							}
						} // число с максимальным кол-вом символов
					}
				} // fieldPosition < fieldContent.length()
			}
		}

		if( !delegateDone ) {

			delegate.replace(fb, offset, length, repl_text, attrs);
		}

		if (skipZeroReplacement) {
			
			int caretPosition = owner.getFormattedTextField().getCaretPosition();
			if (caretPosition > 0) {
				owner.getFormattedTextField().setCaretPosition(caretPosition - 1);
			}
		}
		else if (checkCaretAtPoint) {
			
			int caretPosition = owner.getFormattedTextField().getCaretPosition();
			// Re-read with the original length, so the check looks at the old span of text.
			fieldContent = document.getText(0, fieldLength);
			// A caret left just after the point is moved back before it, unless the typed text was
			// itself a separator.
			if(
					caretPosition <= fieldContent.length()
					&& "."
						.equals(
							fieldContent.substring(caretPosition - 1, caretPosition)
							)
					&& ! (
							".".equals(repl_text)
							|| ",".equals(repl_text)
							)
					) {

				owner.getFormattedTextField().setCaretPosition(caretPosition - 1);
			}
		}
	}

	private boolean isZeroValue(String fieldContent) throws Exception {
		// Throws if the text cannot be parsed; replace catches this and falls back to the default
		// path.
		BigDecimal value = (BigDecimal) owner.stringToValue(fieldContent);
		return  (value.compareTo(BigDecimal.ZERO) == 0);
	}
}
