/*
 * Renders each table row as one white panel with a title on the left and a value on the right,
 * both taken from a map in the cell value. The same panel is returned for every cell, with only
 * its label texts changed.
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

public class TickerRowRenderer extends JPanel implements TableCellRenderer {
	
	private JLabel titleLabel;
	private JLabel valueLabel;
	
	public TickerRowRenderer() {
		setBackground(Color.WHITE);
		setOpaque(true);
		setLayout(new GridBagLayout());
		
		titleLabel = new JLabel();
		valueLabel = new JLabel();		
		
		GridBagConstraints gbc = new GridBagConstraints();		
		gbc.anchor=GridBagConstraints.WEST;
		// weightx 1 gives the title all spare width, which pushes the value label to the east
		// edge.
		gbc.weightx = 1;
		add(titleLabel, gbc);
		
		gbc = new GridBagConstraints();		
		gbc.anchor=GridBagConstraints.EAST;		
				
		add(valueLabel, gbc);
	}
    
	// Методы переопределены и ничего не делают
	public void repaint(long tm, int x, int y, int width, int height) {
    }

	/**
	 * Both repaint overloads are empty, so the label updates made while rendering cells queue no
	 * repaints of this panel.
	 */
	public void repaint(Rectangle r) {

    }   
    
	// Получение "тела" столбца. Атрибуты реализации интерфейса TableCellRenderer.
	public Component getTableCellRendererComponent(JTable table, Object value,
                                                boolean isSelected, boolean hasFocus,
                                                int row, int column) {
		// The value must be a HashMap with String entries under keys "1" for the title and "2" for
		// the value; selection and focus are not shown.
		Map rowMap = (HashMap)value;
		
		String name = (String) rowMap.get("1");
		String param = (String) rowMap.get("2");
		
		titleLabel.setText(name);
		valueLabel.setText(param);
        	
		return this;
	}
	
}
