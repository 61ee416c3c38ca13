/*
 * Combo box popup that stacks its scroll pane vertically under a header border, paints no
 * background of its own and is double-buffered.
 */
package com.melrinia.ui;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboPopup;

public class ComboBoxPopup extends BasicComboPopup {
    public ComboBoxPopup(JComboBox jcb) {
        super(jcb);
    }
    protected void configurePopup() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorderPainted(true);
        setBorder((Border) UiBorders.getHeaderBorder());
        setOpaque(false);
        add(scroller);
        setDoubleBuffered(true);
    }
}
