/*
 * Builds a two-item copy/paste popup menu for a text component, with labels read from a resource
 * bundle; each item's listener receives the popup, the owning component and an action code.
 */
package com.melrinia.util;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class ClipboardPopup extends JPopupMenu {
  private static final int COPY_ACTION = 0;
  private static final int PASTE_ACTION = 1;
  private ResourceManager resources;
  private JMenuItem copyItem;
  private JMenuItem pasteItem;

  public ClipboardPopup(JTextComponent owner) {
    super(null);
    buildMenu(owner);
  }

  private void buildMenu(JTextComponent owner) {
    resources = ResourceManager.getInstance();
    // The bundle must be loaded before the getString calls below can find the labels.
    resources.loadResourceBundle(ClipboardPopup.class,
                                 "rc/ClipBoardPopup");
    copyItem = new JMenuItem(resources.getString("copy"));
    pasteItem = new JMenuItem(resources.getString("paste"));
    add(copyItem);
    add(pasteItem);
    copyItem.addActionListener(new ClipboardAction(this, owner, COPY_ACTION));
    pasteItem.addActionListener(new ClipboardAction(this, owner, PASTE_ACTION));
  }

  /**
   * Labels are re-read from the resources on every show, not only when the menu is built.
   */
  public void show(Component comp, int x, int y) {
    copyItem.setText(resources.getString("copy"));
    pasteItem.setText(resources.getString("paste"));
    super.show(comp, x, y);
  }
}
