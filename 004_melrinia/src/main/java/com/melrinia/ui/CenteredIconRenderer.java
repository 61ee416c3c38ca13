package com.melrinia.ui;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell that shows an icon (the new and attachment marks) in its middle.
 */
class CenteredIconRenderer extends DefaultTableCellRenderer {

    CenteredIconRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    protected void setValue(Object value) {
        setIcon(value instanceof javax.swing.Icon ? (javax.swing.Icon) value : null);
        setText("");
    }
}
