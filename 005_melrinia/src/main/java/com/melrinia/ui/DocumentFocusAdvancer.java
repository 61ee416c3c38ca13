/*
 * Moves keyboard focus to the next component once a FormattedNumberField's document reaches the
 * length its format allows. Insert, remove and attribute-change events all run the same check. The
 * check acts only when the field's keepDecimals flag is set and the field is editable, enabled and
 * the focus owner.
 */
package com.melrinia.ui;

import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DocumentFocusAdvancer implements DocumentListener {

	final FormattedNumberField field;

	public DocumentFocusAdvancer(FormattedNumberField field) {
		this.field = field;
	}

	public void insertUpdate(DocumentEvent e) {
		checkAutoAdvance(e);
	}

	public void removeUpdate(DocumentEvent e) {
		checkAutoAdvance(e);
	}

	public void changedUpdate(DocumentEvent e) {
		checkAutoAdvance(e);
	}

	private void checkAutoAdvance(DocumentEvent e) {
		if (!field.keepDecimals){
			return;
		}
		if (!field.isEditable()) {
			return;
		}
		if (!field.isEnabled()) {
			return;
		}
		if (!field.isFocusOwner()) {
			return;
		}
		Format format = field.getFormat();
		boolean requestFocus = false;
		if (format instanceof DotSeparatedNumberFormat) {
			return;
		}
		if (format instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat) format;
			if (df.isParseIntegerOnly()) {
				int maxLength = df.getMaximumIntegerDigits();
				// Example: with a maximum of 3 integer digits, the third typed character makes the
				// length 3 and focus moves on; a DecimalFormat that also parses fractions never
				// advances.
				if (e.getDocument().getLength() >= maxLength) {
					requestFocus = true;
				}
			}
		} else if (format instanceof MaskedFormat) {
			MaskedFormat mf = (MaskedFormat) format;
			int maxLength = mf.getMaxLength();
			if (e.getDocument().getLength() >= maxLength) {
				requestFocus = true;
			}
		}
		if (requestFocus) {
			// transferFocus runs directly on the event dispatch thread; from any other thread the
			// focus move is queued instead.
			if (SwingUtilities.isEventDispatchThread()) {
				field.transferFocus();
			} else {
				SwingUtilities.invokeLater(new FocusRunnable(this));
			}
		}
	}


}
