/*
 * Renders a table cell as a centered icon, showing no text.
 */
package com.melrinia.swing.table;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

// ---------------------------------------------------------------------------- 
/** Class for placing icon in a table cell
 */
class IconCellRenderer extends DefaultTableCellRenderer {

    public IconCellRenderer() {
        super();
        // Centering is set once here; setValue changes only the icon.
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    // ---------------------------------------------------------- 
    /** New value renderer
     */
    @Override
    public void setValue(Object value) {
        // Any value that is not an Icon, including null, clears the icon rather than being shown
        // as text, so the cell appears empty.
        setIcon((value instanceof Icon) ? (Icon)value : null);
    }

}
