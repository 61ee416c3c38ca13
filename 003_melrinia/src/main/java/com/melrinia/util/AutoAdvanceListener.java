package com.melrinia.util;

import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Provides automatic focus transfer to next available field.
 */
public class AutoAdvanceListener implements DocumentListener {
	
	final AliasTextField textField;
	
	/** @param textField the TextField to associate */
	public AutoAdvanceListener(AliasTextField textField) {
		this.textField = textField;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
        checkAutoAdvance(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        checkAutoAdvance(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        checkAutoAdvance(e);
    }

	/**
	 * Performs auto advance if allowed at the current component state.
	 * @param event the DocumentEvent which invoked the method
	 */    
    private void checkAutoAdvance(DocumentEvent event) {
		// Focus moves only for auto-formatting fields that are editable, enabled and focused, so
		// text set on an unfocused field never moves focus.
		if (!textField.autoFormat) return;
		if (!textField.isEditable() || !textField.isEnabled() || !textField.isFocusOwner()) return;

		Format format = textField.getFormat();
		// Date and dotted-number formats never advance focus.
		if (format instanceof DateMaskFormatter || format instanceof DateTimeMaskFormat || format instanceof DottedNumberFormat) {
			// do nothing
		}
		else if (format instanceof DecimalFormat) {
			DecimalFormat decimal = (DecimalFormat) format;
			// Only integer-only formats advance, once the length reaches the maximum integer
			// digits: with a maximum of 4, entering the fourth character moves focus.
			if (decimal.isParseIntegerOnly() && event.getDocument().getLength() >= decimal.getMaximumIntegerDigits()) {
				textField.transferFocus();
			}
		}
		else if (format instanceof CharToken) {
			CharToken token = (CharToken) format;
			// Advances once the document length reaches the token's maximum length.
			if (event.getDocument().getLength() >= token.getMaxLength()) {
				textField.transferFocus();
			}
		}
	}
}
