/*
 * Draws the cells of a three-column grouped table: column 0 holds the label plus an expand or
 * collapse icon, column 1 the title, and column 2 a status icon looked up by node depth through
 * the ImportDialog. Rows are indented by type: section rows, then report rows 10 pixels deeper,
 * then payload rows deeper still with a red mark. Whether a node shows details is read from the
 * GroupedTableModel, so the table's model must be of that type whenever section or report values
 * reach this renderer. Any other value is drawn by the default renderer.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that builds a fresh TableCellImageRenderer per cell for DocumentSection,
 * ReportNode and NodePayload rows, and grows each row's height to fit whatever component it returns.
 */
class ItemCellRenderer extends DefaultTableCellRenderer {
    final ImportDialog iconSource;

    ItemCellRenderer(ImportDialog parent) {
        this.iconSource = parent;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel component = null;
        if (value instanceof DocumentSection) {
            DocumentSection node = (DocumentSection)value;
            String label = "";
            Icon icon = null;
            if (column == 0) {
                label = node.getLabel();
                GroupedTableModel model = (GroupedTableModel)table.getModel();
                // A section gets a toggle icon when it has children or, with details on, a
                // payload; its selected flag picks collapse over expand.
                if (node.getChildCount() > 0 || model.isShowDetails() && node.getPayload() != null) {
                    if (node.isSelected()) {
                        icon = ImportDialog.COLLAPSE_ICON;
                    } else {
                        icon = ImportDialog.EXPAND_ICON;
                    }
                }
            } else if (column == 1) {
                label = node.getTitle();
            } else if (column == 2) {
                icon = this.iconSource.getStatusIcon(node.getDepth());
            }
            TableCellImageRenderer myrender = new TableCellImageRenderer(this.iconSource, table, row, column);
            myrender.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);
            myrender.setIcon(icon);
            // Pads icon-less labels by one icon width plus the gap, so section text lines up with
            // rows that carry an icon; with a 16-pixel icon, a 4-pixel gap and a zero left inset
            // the padding is 20 pixels.
            if (column == 0 && icon == null) {
                myrender.setBorder(BorderFactory.createEmptyBorder(0, myrender.getInsets().left + ImportDialog.EXPAND_ICON.getIconWidth() + myrender.getIconTextGap(), 0, 0));
            }
            component = myrender;
        } else if (value instanceof ReportNode) {
            ReportNode node = (ReportNode)value;
            String label = "";
            Icon icon = null;
            if (column == 0) {
                label = node.getLabel();
                // Report rows toggle only through their payload, and only while the model shows
                // details; child count is not checked here.
                if (((GroupedTableModel)table.getModel()).isShowDetails() && node.getPayload() != null) {
                    if (node.isSelected()) {
                        icon = ImportDialog.COLLAPSE_ICON;
                    } else {
                        icon = ImportDialog.EXPAND_ICON;
                    }
                }
            } else if (column == 1) {
                label = "";
            } else if (column == 2) {
                icon = this.iconSource.getStatusIcon(node.getDepth());
            }
            TableCellImageRenderer myrender = new TableCellImageRenderer(this.iconSource, table, row, column);
            myrender.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);
            myrender.setIcon(icon);
            if (column == 0) {
                // Applies whether or not an icon is shown, 10 pixels deeper than section padding;
                // with the numbers above, 30 pixels.
                myrender.setBorder(BorderFactory.createEmptyBorder(0, myrender.getInsets().left + ImportDialog.EXPAND_ICON.getIconWidth() + myrender.getIconTextGap() + 10, 0, 0));
            }
            component = myrender;
        } else if (value instanceof NodePayload) {
            NodePayload node = (NodePayload)value;
            String label = "";
            if (column == 0) {
                // Wraps the payload in an HTML div 180 pixels narrower than the table, so long
                // text wraps within the row instead of widening it.
                label = "<html><div style=\"width: " + (table.getWidth() - 180) + "px;\">" + node.getPayload() + "</div></html>";
            }
            TableCellImageRenderer myrender = new TableCellImageRenderer(this.iconSource, table, row, column);
            myrender.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);
            // Indents payload rows by two icon widths plus the gap plus 20, 56 pixels for a
            // 16-pixel icon and 4-pixel gap with zero inset.
            myrender.setBorder(BorderFactory.createEmptyBorder(0, myrender.getInsets().left + 2 * ImportDialog.EXPAND_ICON.getIconWidth() + myrender.getIconTextGap() + 20, 0, 0));
            myrender.setIcon(ImportDialog.RED_MARK_ICON);
            component = myrender;
        } else {
            component = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        int rowHeight = table.getRowHeight(row);
        int compHeight = (int)component.getPreferredSize().getHeight();
        // Row height only grows here: a 48-pixel component in a 16-pixel row sets 48, while a
        // 12-pixel one leaves 16.
        int desiredHeight = compHeight < rowHeight ? rowHeight : compHeight;
        if (desiredHeight != rowHeight) {
            table.setRowHeight(row, desiredHeight);
        }
        return component;
    }
}
