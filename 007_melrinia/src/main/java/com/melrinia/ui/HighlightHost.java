/*
 * Swing panel that lays out a row of HighlightLabel items built from the text children of an XML
 * element, each with a configured color, an optional active color and a font. Each host takes the
 * next value of the static index counter as its position and uses it to pick its initial selection
 * from the context's selection indexes. The preferred height is that of the tallest item, and
 * setSelectedIndex has no effect when can_select is not 1.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;

class HighlightHost extends JPanel {
    /**
     * Holds the created labels in insertion order for repainting and sizing.
     */
    private Vector items = new Vector();
    /**
     * Shared by all hosts and only incremented in this class, so each new host gets the next
     * position.
     */
    public static int index = 0;
    /**
     * -1 means nothing is selected; it is kept when the context has no entry for this host.
     */
    private int selectedIndex = -1;
    private int itemIndex;
    private boolean selectable = true;

    public HighlightHost(LayoutContext context, XmlElement conf) {
        // Resets the static HighlightLabel.index counter to 0 before this host's labels are
        // created.
        HighlightLabel.index = 0;
        itemIndex = index++;
        Vector currIndexes = context.getSelectionIndexes();
        // The saved entry is parsed from its string form, so it must hold an integer.
        if (currIndexes != null && currIndexes.size() > itemIndex) {
            selectedIndex = Integer.parseInt(currIndexes.elementAt(itemIndex).toString());
        }
        AppConfig theme = AppConfig.getCurrent();
        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);
        this.setBackground(theme.getWindowBackground());
        selectable = 1 == conf.getIntAttribute("can_select", 1);
        Vector labels = conf.getChildren();

        for (int i = 0; i < labels.size(); i++) {
            XmlElement node = (XmlElement) labels.elementAt(i);
            // Children with any other tag are ignored.
            if (node.getTagName().equals("text")) {
                String text = LayoutContext.resolveText(node.getText());
                HighlightLabel label = new HighlightLabel(context, text);
                items.add(label);
                // A missing color defaults to black; a value Color.decode cannot parse throws
                // NumberFormatException.
                label.setForeground(Color.decode(node.getAttribute("color", "#000000")));
                String activeColor = node.getAttribute("active_color", null);
                if (activeColor != null) {
                    label.setActiveColor(Color.decode(activeColor));
                }
                // The font is bold when bold is 1, and its size is 12 unless font_size is set.
                label.setFont(new Font("SansSerif",
                        node.getIntAttribute("bold", 0) == 1 ? Font.BOLD : Font.PLAIN, node.getIntAttribute("font_size", 12)));
                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridwidth = 1;
                gridBagConstraints.weightx = 1.0;
                gridBagConstraints.insets = new Insets(0, 0, 0, 0);
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                gridBagConstraints.weighty = 1.0;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                layout.setConstraints(label, gridBagConstraints);
                this.add(label);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int i) {
        if (selectable) {
            selectedIndex = i;
        }
    }

    @Override
    public Dimension getMinimumSize() {
        // Keeps layouts from shrinking the panel below the tallest item.
        return this.getPreferredSize();
    }

    public void repaintItems() {
        for (int i = 0; i < items.size(); i++) {
            ((HighlightLabel) items.elementAt(i)).repaint();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Width 0 leaves the width to the layout. The height is the tallest item's preferred
        // height, or 0 with no items, and every item must be a StyledComponent for the cast to
        // succeed.
        double maxHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            StyledComponent item = (StyledComponent) items.elementAt(i);
            double height = item.getPreferredSize().getHeight();
            if (maxHeight < height) maxHeight = height;
        }
        return new Dimension(0, (int) maxHeight);
    }


}
