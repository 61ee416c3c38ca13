/*
 * Text area carrying one extra boolean flag, false until it is set.
 */
package com.melrinia.ui;

import javax.swing.JTextArea;

public class FlaggedTextArea extends JTextArea {
  private boolean flagged;

  public boolean isFlagged() {
    return flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }
}
