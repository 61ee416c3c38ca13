/*
 * Panel that shows one row of LinkLabel2 labels built from the "text" children of an XML element,
 * placed side by side with equal weight. Each row takes the next number from a static counter as
 * its index. If the parent's item list has an entry at that index, the row parses it as its
 * integer value; otherwise the value stays -1. The preferred height is the tallest label's, the
 * preferred width is 0 so the layout decides it, and the minimum size equals the preferred size.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;

/** One row of labels. */
class LabelRow extends JPanel {
  /**
   * Holds only LinkLabel2 instances, in the order of the XML children.
   */
  private Vector labels;
  /**
   * Stays -1 when the parent has no item for this row.
   */
  private int value = -1;
  private int index;

  private boolean selectable = true;

  /**
   * Shared by all rows and never reset here, so the Nth row built gets index N-1.
   */
  public static int instanceCount = 0;

  public LabelRow(FormScrollPane parent, XmlElement elem) {
    labels = new Vector();

    // Resets LinkLabel2's counter to 0 each time a row is built.
    LinkLabel2.instanceCount = 0;

    // Assign unique global index
    index = instanceCount;
    instanceCount++;

    Vector items = parent.getItems();
    // Reads the item only when the list reaches this index; a non-numeric entry makes parseInt
    // throw NumberFormatException.
    if ((items != null) && (items.size() > index))
      value = Integer.parseInt(items.elementAt(index).toString());

    AppMetalTheme theme = AppMetalTheme.getInstance();

    // Set layout
    GridBagLayout layout = new GridBagLayout();
    this.setLayout(layout);
    this.setBackground(theme.getWindowBackground());

    // Whether setValue may change the value
    selectable = (1 == elem.getIntAttribute("can_select", 1));

    // Наполнение меток текстом
    Vector children = elem.getChildren();
    for (int i = 0; i < children.size(); i++) {
      XmlElement child = (XmlElement) children.elementAt(i);
      // Children with any other tag are skipped.
      if (child.getTagName().equals("text")) {
        String paragraphs = FormScrollPane.toParagraphs(child.getText());
        LinkLabel2 label = new LinkLabel2(parent, paragraphs);
        labels.add(label);

        // Wire attributes
        label.setForeground(Color.decode(child.getAttribute("color", "#000000")));
        // When active_color is missing, the label keeps its default link color.
        String activeColcor = child.getAttribute("active_color", null);
        if (null != activeColcor)
          label.setLinkColor(Color.decode(activeColcor));
        // Bold only when the bold attribute is exactly 1; the font size defaults to 12.
        label.setFont(new Font(
          "SansSerif", (1 == child.getIntAttribute("bold", 0) ? Font.BOLD : Font.PLAIN), child.getIntAttribute("font_size", 12)));

        // Add to layout
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.NORTH;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(label, c);
        this.add(label);
      }
    }
  }

  // -- Properties

  /** Возвращает значение строки, -1 если оно не задано */
  public int getValue() {
    return value;
  }

  /**
   * can_select defaults to 1; any other value ignores this call and keeps the value read in the
   * constructor.
   */
  public void setValue(int value) {
    if (selectable)
      this.value = value;
  }

  // -- Core

  /** Минимальный размер совпадает с предпочтительным */
  public Dimension getMinimumSize() {
    return this.getPreferredSize();
  }

  public void repaintLabels() {
    for (int i = 0; i < labels.size(); i++)
      ((LinkLabel2) labels.elementAt(i)).repaint();
  }

  /**
   * For example, labels 14 and 30 pixels high give a preferred size of 0x30.
   */
  public Dimension getPreferredSize() {
    double maxHeight = 0;
    LinkText l;
    double h;

    for (int i = 0; i < labels.size(); i++) {
      l = (LinkText) labels.elementAt(i);
      h = l.getPreferredSize().getHeight();

      if (maxHeight < h)
        maxHeight = h;
    }

    return new Dimension(0, (int) maxHeight);
  }
}
