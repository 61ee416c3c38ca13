/*
 * Builds one row of selectable rich-text labels, one for each "text" child of an XML element,
 * placed side by side in a GridBagLayout. Each panel takes a column index from a static counter
 * kept for each row pane, so panels built in turn for the same pane get 0, 1, 2 and so on. That
 * index picks the initially selected column from the row pane's items. The preferred height is the
 * tallest label's height, and the minimum size is the preferred size.
 */
package com.melrinia.swing.table;

import com.melrinia.awtx.RichTextLabel;
import com.melrinia.awtx.Theme;
import com.melrinia.util.XmlElement;
import com.melrinia.util.AppConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JPanel;

class HeaderRowPanel extends JPanel {
  /**
   * Holds the SelectableTextLabel instances in creation order; repaintLabels and getPreferredSize
   * cast each element back.
   */
  Vector labels = new Vector();

  /**
   * -1 means no column is selected; it stays -1 when the row pane has no item at this panel's
   * column index.
   */
  int selectedColumn = -1;

  /**
   * This is an instance field, so it is always 0 when columnIndex is initialised. The constructor
   * then sets columnIndex from a count kept for each row pane.
   */
  protected int instanceCount = 0;

  /**
   * Maps each row pane to the column index the next panel built for it will take; weak keys let a
   * discarded pane drop out of the map.
   */
  private static final Map<FormScrollPane, Integer> columnCounts =
      new WeakHashMap<FormScrollPane, Integer>();

  int columnIndex = instanceCount;

  final FormScrollPane scrollPane;

  public int getSelectedColumn() {
    return selectedColumn;
  }

  public void setSelectedColumn(int selectedColumn) {
    this.selectedColumn = selectedColumn;
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public void repaintLabels() {
    for (int i = 0; i < labels.size(); i++) {
      ((SelectableTextLabel) labels.elementAt(i)).repaint();
    }
  }

  @Override
  public Dimension getPreferredSize() {
    double maxHeight = 0;
    Dimension dim;
    for (int i = 0; i < labels.size(); i++) {
      dim = ((RichTextLabel) labels.elementAt(i)).getPreferredSize();
      double h = dim.getHeight();
      if (maxHeight < h)
        maxHeight = h;
    }
    // Width is left at 0; the height is the tallest label's, so labels 14 and 20 high give (0,
    // 20).
    return new Dimension(0, (int) maxHeight);
  }

  public HeaderRowPanel(final FormScrollPane sp, final FormScrollPane rowPane,
      final XmlElement elem) {
    super();
    scrollPane = sp;

    instanceCount++;
    // The first panel for a pane finds no entry, takes 0 and stores 1; the next panel takes 1 and
    // stores 2.
    Integer count = columnCounts.get(rowPane);
    columnIndex = count == null ? 0 : count.intValue();
    columnCounts.put(rowPane, Integer.valueOf(columnIndex + 1));
    // The shared SelectableTextLabel counter is reset before this panel's labels are created.
    SelectableTextLabel.nextIndex = 0;

    Vector items = rowPane.getItems();
    // The item at columnIndex is parsed as an int, so a non-numeric item makes the constructor
    // throw NumberFormatException.
    if (items != null && (items.size() > columnIndex))
      selectedColumn = Integer.parseInt(items.elementAt(columnIndex)
          .toString());

    GridBagConstraints c;

    Theme theme = Theme.getInstance();
    GridBagLayout grid = new GridBagLayout();
    setLayout(grid);
    setBackground(theme.getWhiteColor());

    Vector children = elem.getChildren();
    for (int i = 0; i < children.size(); i++) {
      XmlElement el = (XmlElement) children.elementAt(i);
      // Children with any other name are skipped and add no label.
      if (el.getName().equals("text")) {
        String text = FormScrollPane.toHtmlParagraphs(el.getText());

        SelectableTextLabel tl = new SelectableTextLabel(this, rowPane, text);
        labels.add(tl);

        // Without a color attribute the text is black; a malformed colour string makes
        // Color.decode throw.
        tl.setForeground(Color.decode(el.getAttributeOrDefault("color",
            "#000000")));
        // The hover colour is set only when active_color is present.
        String activeColor = el.getAttributeOrDefault("active_color", null);
        if (activeColor != null)
          tl.setHoverColor(Color.decode(activeColor));

        // Bold only when the bold attribute is exactly 1; the font size defaults to 12.
        tl.setFont(new Font(AppConfig.getCurrent().getFontName(), el
            .getIntAttribute("bold", 0) == 1 ? Font.BOLD
            : Font.PLAIN, el.getIntAttribute("font_size", 12)));

        // Equal weightx with width 1 puts every label in one row and shares any extra width
        // equally among them.
        c = new GridBagConstraints();
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(tl, c);
        this.add(tl);
      }
    }
  }

}
