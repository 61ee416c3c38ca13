/*
 * Renders table cells so that plain values take their column's horizontal alignment and sit at the
 * top, while HashMap values go to a TwoLineCellRenderer; both paths get the same 2-pixel side
 * padding and black text.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for table cells for those columns,
 * which have it's alignment defined by the column;
 * map values are rendered by a separate renderer
 */
public class ColumnAlignedCellRenderer extends DefaultTableCellRenderer {

	private TwoLineCellRenderer mapRenderer = new TwoLineCellRenderer();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int line, int column)
	{
		// The table must use a ConfigColumnModel holding ConfigurableTableColumn instances, or
		// these casts throw ClassCastException.
		ConfigColumnModel columns = (ConfigColumnModel) table.getColumnModel();
		ConfigurableTableColumn col = (ConfigurableTableColumn) columns.getColumn(column);
		Color fore = Color.black;

		Component result = null;
		// Only HashMap or its subclasses take this branch; any other value, including other Map
		// types, is rendered as a label.
		if(value instanceof HashMap) {
			JPanel panel =  (JPanel) mapRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, line, column);
			panel.setBorder(new EmptyBorder(0, 2, 0, 2));
			result = panel;
		} else {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, line, column);
			label.setHorizontalAlignment(col.getHorizontalAlignment());
			label.setVerticalAlignment(SwingConstants.TOP);
			label.setBorder(new EmptyBorder(0, 2, 0, 2));
			result = label;
		}
		// Black is set after the delegate renderers run, so selected cells keep black text instead
		// of the table's selection foreground.
		result.setForeground(fore);
		return result;
	}
}
