/*
 * Table cell renderer that shows two labels side by side in one GridBag row. The title sits on the
 * left and takes all extra width; the detail sits on the right. The same panel is refilled and
 * returned for every cell.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TwoLineCellRenderer extends JPanel implements TableCellRenderer {
	private JLabel titleLabel;
	private JLabel detailLabel;

	public TwoLineCellRenderer() {
		super();
		setBackground(Color.WHITE);
		setOpaque(true);
		setLayout(new GridBagLayout());
		titleLabel = new JLabel();
		detailLabel = new JLabel();
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0D;
		add(titleLabel, c);
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		add(detailLabel, c);
	}

	/**
	 * Repaint requests are ignored, as is usual for renderers that only stamp cell images.
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
	}

	public void repaint(Rectangle rectangle) {
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The value must be a HashMap holding the title under key "1" and the detail under key
		// "2". Any other type throws ClassCastException, and a null value throws
		// NullPointerException; a missing key just leaves that label empty.
		Map map = (HashMap)value;
		String name = (String)map.get("1");
		String description = (String)map.get("2");
		titleLabel.setText(name);
		detailLabel.setText(description);
		return this;
	}
}
