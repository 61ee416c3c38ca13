package com.melrinia.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/** Restores the caret position after the delete key removes a selection */
class DeleteKeyCaretListener implements KeyListener {

  /** Start of selection before action */
  private int selectionStart;
  final CommandTextField field;

  DeleteKeyCaretListener(CommandTextField source) {
    this.field = source;
    selectionStart = -1;
  }

  /**
   * Unused method which must be overriden,
   * implementation of KeyListener
   */
  @Override
  public void keyTyped(KeyEvent aKeyEvent) { /* skip */ }

  /** Pressed before delete */
  @Override
  public void keyPressed(KeyEvent aKeyEvent) {
    // Handle only dot date format...
    if((field.format instanceof DotDateFormat) && KeyEvent.VK_DELETE == aKeyEvent.getKeyCode())
      if(null != field.getSelectedText()) {
        // The selection start is saved so the caret can go back there after the delete has run.
        selectionStart = field.getSelectionStart();
        // The caret is hidden while the key is down so it does not flash at a different position.
        field.getCaret().setVisible(false);
      } else
        selectionStart = -1;
  }

  /** Relesased after delete */
  @Override
  public void keyReleased(KeyEvent aKeyEvent) {
    // Handle only dot date format...
    if((field.format instanceof DotDateFormat) && KeyEvent.VK_DELETE == aKeyEvent.getKeyCode() && -1 != selectionStart) {
      // -1 means no selection was deleted, so the caret is left where it is.
      field.setCaretPosition(selectionStart);
      field.getCaret().setVisible(true);
    }
  }
}
