package com.melrinia.util;

import com.melrinia.ui.ComboBoxPopup;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * ComboBoxUI.java
 * Pluggable Look&Feel for JComboBox component
 *
 */
public class ComboBoxUI extends BasicComboBoxUI {
  public ComboBoxUI() {
  }

  public static ComponentUI createUI(JComponent c) {
    return new ComboBoxUI();
  }

  @Override
  protected ComboPopup createPopup() {
    // Makes the combo box the popup's accessible parent, so assistive tools see the list as part
    // of the combo.
    BasicComboPopup popup = new ComboBoxPopup(comboBox);
    popup.getAccessibleContext().setAccessibleParent(comboBox);
    return popup;
  }

  public JList getListBox() {
    return listBox;
  }

  @Override
  protected ListCellRenderer createRenderer() {
    return new UiResourceAdapter();
  }

  @Override
  protected JButton createArrowButton() {
    ComboArrowButton b = new ComboArrowButton();
    b.setBorderPainted(false);
    return b;
  }

  @Override
  public void configureArrowButton() {
    super.configureArrowButton();
    // A subclass may create another kind of button, so the combo box is handed over only to
    // ComboArrowButton.
    if (arrowButton instanceof ComboArrowButton)
      ((ComboArrowButton) arrowButton).setComboBox(comboBox);
  }


  private MouseListener mouseHandler;

  @Override
  protected void installListeners() {
    super.installListeners();
    // listBox can be null at install time. The listener is kept in a field so uninstallListeners
    // can remove the same instance.
    if (listBox!=null){
      listBox.addMouseListener(mouseHandler = new HoverCursorMouseListener(null)) ;
    }
  }

  @Override
  protected void uninstallListeners() {
    super.uninstallListeners();
    if (mouseHandler!=null && listBox!=null) listBox.removeMouseListener(mouseHandler);
  }


  @Override
  public Dimension getMinimumSize(JComponent c) {
    // The cache is returned as a copy so callers cannot alter it.
    if (!isMinimumSizeDirty) {
      return new Dimension(cachedMinimumSize);
    }

    Dimension size;
    Insets insets = getInsets();

    size = getDisplaySize();
    size.height += insets.top + insets.bottom;

    // The arrow button is treated as square, with width equal to height; e.g. display 100x20 with
    // insets of 2 gives height 24 and width 100+4+24=128.
    int buttonSize = size.height;

    size.width += insets.left + insets.right + buttonSize;

    cachedMinimumSize.setSize(size.width, size.height);

    isMinimumSizeDirty = false;

    return new Dimension(size);
  }

  @Override
  protected Dimension getDefaultSize() {
    ListCellRenderer renderer = comboBox.getRenderer();
    if (renderer != null) {
      // Measured with a single-space value and index -1. The component is added to
      // currentValuePane only while its preferred size is taken, then removed.
      Component c = renderer.getListCellRendererComponent(listBox,
              " ", -1, false, false);

      currentValuePane.add(c);
      c.setFont(comboBox.getFont());
      Dimension d = c.getPreferredSize();
      currentValuePane.remove(c);

      return d;
    } else
      return super.getDefaultSize();
  }
}
