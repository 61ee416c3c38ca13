package com.melrinia.ui;

import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Moves focus on from an interactive field once its text reaches the length its format allows.
 */
class MaxLengthFocusListener implements DocumentListener {

    final FormattedTextField textField;

    MaxLengthFocusListener(FormattedTextField textField) {
        this.textField = textField;
    }

    public void insertUpdate(DocumentEvent event) {
        transferFocusIfFull(event);
    }

    public void removeUpdate(DocumentEvent event) {
        transferFocusIfFull(event);
    }

    public void changedUpdate(DocumentEvent event) {
        transferFocusIfFull(event);
    }

    private void transferFocusIfFull(DocumentEvent event) {
        if (!textField.isInteractive() || !textField.isEditable() || !textField.isEnabled()
                || !textField.isFocusOwner()) {
            return;
        }
        Format format = textField.getFormat();
        int maxLength;
        if (format instanceof DecimalFormat && ((DecimalFormat) format).isParseIntegerOnly()) {
            maxLength = ((DecimalFormat) format).getMaximumIntegerDigits();
        } else if (format instanceof CharMaskFormat) {
            maxLength = ((CharMaskFormat) format).getMaxLength();
        } else {
            return;
        }
        if (event.getDocument().getLength() < maxLength) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            textField.transferFocus();
        } else {
            SwingUtilities.invokeLater(new FocusTransferTask(this));
        }
    }
}
