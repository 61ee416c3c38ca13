/*
 * Moves keyboard focus out of a CommandTextField once its document reaches the length its format
 * allows, so typing into a fixed-length field advances to the next component. Every document event
 * goes to transferFocusIfFull. That method checks the field's autoFormat flag, editability,
 * enabled state and focus ownership, then compares the document length with the limit taken from
 * the field's format. When the event arrives off the event dispatch thread, the transfer is queued
 * through FocusTransferTask.
 */
package com.melrinia.ui;

import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AutoFocusTransferListener implements DocumentListener {
  final CommandTextField textField;

  public AutoFocusTransferListener(CommandTextField textField) {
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
    if (!textField.autoFormat) {
      return;
    }
    if (!textField.isEditable()) {
      return;
    }
    if (!textField.isEnabled()) {
      return;
    }
    if (!textField.isFocusOwner()) {
      return;
    }

    Format format = textField.getFormat();
    // Fields with a DotDateFormat never move focus on their own, whatever their length.
    if (format instanceof DotDateFormat) {
      return;
    }
    boolean transfer = false;
    if (format instanceof DecimalFormat) {
      DecimalFormat decimalFormat = (DecimalFormat) format;
      // Only integer-only decimal formats set a limit here. With maximum integer digits 4, a
      // document length of 4 or more triggers the transfer, and every character counts, not just
      // digits.
      if (decimalFormat.isParseIntegerOnly()) {
        if (event.getDocument().getLength() >= decimalFormat.getMaximumIntegerDigits()) {
          transfer = true;
        }
      }
    } else if (format instanceof CharFilterFormat) {
      CharFilterFormat charFilterFormat = (CharFilterFormat)format;
      if (event.getDocument().getLength() >= charFilterFormat.getMaxLength()) {
        transfer = true;
      }
    }
    if (transfer == false) {
      return;
    }

    // transferFocus is a Swing call, so it runs directly on the event dispatch thread and is
    // otherwise posted to it.
    if (SwingUtilities.isEventDispatchThread()) {
      textField.transferFocus();
    } else {
      SwingUtilities.invokeLater(new FocusTransferTask(this));
    }
  }

    /**
     * Holds the listener rather than the field and reads its textField only when run on the
     * dispatch thread.
     */
    static class FocusTransferTask implements Runnable {

      final AutoFocusTransferListener target;

      FocusTransferTask(AutoFocusTransferListener target) {
        this.target = target;
      }

      @Override
      public void run() {
        target.textField.transferFocus();
      }

    }
}
