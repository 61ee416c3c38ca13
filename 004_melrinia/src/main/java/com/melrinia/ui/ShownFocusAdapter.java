/*
 * Moves focus to the owner's focusComponent whenever the listened component becomes shown.
 */
package com.melrinia.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ShownFocusAdapter extends ComponentAdapter {

  final FocusOwner owner;

  ShownFocusAdapter(FocusOwner owner) {
    this.owner = owner;
  }

  public void componentShown(ComponentEvent e) {
    owner.focusComponent.requestFocus();
  }
}
