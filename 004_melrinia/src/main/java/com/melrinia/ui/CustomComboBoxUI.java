/*
 * Combo box look that swaps in its own popup, cell renderer, editor and arrow button, and adds a
 * mouse listener to the popup list. After the base class configures the arrow button, the button
 * is handed the combo box. The listener is removed again on uninstall. Minimum size adds an arrow
 * area, as wide as the box is high, to the display size, and default size measures the renderer
 * component for a single space.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Custom UI for combo boxes.
 */
public class CustomComboBoxUI extends BasicComboBoxUI {

  private MouseListener mouseListener;

  public static ComponentUI createUI(JComponent c) {
    return new CustomComboBoxUI();
  }

  // creates the custom popup.
  protected ComboPopup createPopup() {
    BasicComboPopup popup = new ComboBoxPopup(this.comboBox);
    // Links the popup into the combo box's accessibility tree as its child.
    popup.getAccessibleContext().setAccessibleParent(this.comboBox);
    return popup;
  }

  // combo cell renderer
  protected ListCellRenderer createRenderer() {
      return new ComboItemRenderer();
  }

  // combo editor
  protected ComboBoxEditor createEditor() {
    return new StyledComboBoxEditor();
  }

  protected JButton createArrowButton() {
    final JButton arrow = new ChoiceButton();
    arrow.setBorderPainted(false);
    return arrow;
  }

  public void configureArrowButton() {
    super.configureArrowButton();
    if (arrowButton instanceof ChoiceButton) {
      ((ChoiceButton) arrowButton).setComboBox(comboBox);
    }
  }

  protected void installListeners() {
    super.installListeners();
    // The listener is attached only when a list exists, and uninstall checks both fields before
    // removing it.
    if (listBox != null) {
      mouseListener = new ListMouseHandler(null);
      listBox.addMouseListener(mouseListener);
    }
  }

  protected void uninstallListeners() {
    super.uninstallListeners();
    if (mouseListener != null && listBox != null)
      listBox.removeMouseListener(mouseListener);
  }

  public Dimension getMinimumSize( JComponent c ) {
    // The size is cached until the base class marks it dirty, and copies are returned so callers
    // cannot alter the cache.
    if ( !isMinimumSizeDirty ) {
        return new Dimension( cachedMinimumSize );
    }

        Dimension size = getDisplaySize();
        Insets    insets = getInsets();

        size.height += insets.top + insets.bottom;
        // The arrow area is square. For example, an 80x16 display size with insets of 2 on each
        // side gives height 20 and width 80+4+20=104.
        size.width  += insets.left + insets.right + size.height;

    cachedMinimumSize.setSize( size.width, size.height );
        isMinimumSizeDirty = false;

        return new Dimension( size );
    }

  protected Dimension getDefaultSize() {
    ListCellRenderer renderer = comboBox.getRenderer();
    if (renderer != null) {
      // A blank string at index -1 is measured as one row without a real item. The component is
      // parented to currentValuePane only while it is measured.
      Component c = renderer.getListCellRendererComponent(listBox, " ", -1, false, false);
      currentValuePane.add(c);
      c.setFont(comboBox.getFont());
      Dimension sz = c.getPreferredSize();
      currentValuePane.remove(c);
      return sz;
    } else {
      return super.getDefaultSize();
    }
  }
}
