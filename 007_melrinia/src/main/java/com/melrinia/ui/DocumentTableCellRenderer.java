/*
 * Resolves the row's ObservableItem and a renderer type, then either delegates the value or
 * formats it as text. The colors and the four delegate renderers are shared by all cells and
 * reused on each call.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders every cell of a DocumentTableModel-backed BufferedTable by picking a delegate renderer per
 * value type, then applying item style, enabled state and zebra or selection background.
 */
public class DocumentTableCellRenderer implements TableCellRenderer {
	/**
	 * Background for odd rows that are unselected, unfocused and have no item background.
	 */
	private Color stripedColor = new Color(237, 237, 237);
	/**
	 * Equal to the odd selected color, so selected rows look alike whatever their parity.
	 */
	private Color evenSelectedColor = new Color(90, 154, 232);
	private Color oddSelectedColor = new Color(90, 154, 232);
	private Color focusedColor = new Color(201, 226, 249);
	private Color focusedSelectedColor  = new Color(120, 184, 255);
	
	private ValueFormatter valueFormatter;
	
	private TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
	private TableCellRenderer imageRenderer = new ImageCellRenderer();
	private TableCellRenderer booleanRenderer = new BooleanCellRenderer();
	private TableCellRenderer multilineRenderer = new MultilineCellRenderer();
	
	
	public DocumentTableCellRenderer(ValueFormatter valueFormatter) {
		this.valueFormatter=valueFormatter;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		int row, int column) {
		// The casts here require the table to be an BufferedTable over a DocumentTableModel; any other
		// table throws ClassCastException.
		DocumentTableModel model = (DocumentTableModel) table.getModel();
		ObservableItem item = model.getItem(row);
		// Visibility drives the enabled flag, and the item's index is applied as the Font style.
		boolean enabled=item.isVisible();
		int style=item.getIndex();
		Color fgColor=item.getForeground();
		// The model index keeps key, alignment and renderer lookups stable when view columns are
		// reordered.
		int modIndex = table.getColumnModel().getColumn(column).getModelIndex();
		String rendererType=null;
		BufferedTable itemTable=(BufferedTable)table;
		// A LazyValue supplies the renderer type and may override the foreground, then is
		// unwrapped so the branches below see its inner value.
		if (value instanceof LazyValue) {
			LazyValue lv=(LazyValue)value;
			if(lv.getColor()!=null)fgColor=lv.getColor();
			rendererType=lv.getRendererType();
			value=lv.getValue();
		} else if (itemTable.isManaged()) {
			// A column key without column data leaves the renderer type null.
			ColumnData columnData = (ColumnData) itemTable.getColumnData().get(model.getColumnKey(modIndex));
			if ( columnData != null ) rendererType = columnData.getRendererType();
		} else {
			rendererType=model.getRendererType(modIndex);
		}
		// The focused row is the model's selected row, not the hasFocus argument.
		int selectedRow=model.getSelectedRow();
		boolean focusedRow=selectedRow==row;
		JComponent c;
		// Images and booleans are matched by value type first, so a multiline renderer type never
		// applies to them.
		if(value instanceof Image) {
			c=(JLabel)imageRenderer.getTableCellRendererComponent(table, new ImageIcon((Image) value), isSelected, hasFocus,
				row, column);
		} else if(value instanceof Boolean) {
			c=(JCheckBox)booleanRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);
			ComponentAlignment.setTopAlign(c);
		} else if("multiline-text".equalsIgnoreCase(rendererType)) {
			c=(JComponent)multilineRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			ComponentAlignment.setBottomAlign(c);
		} else {
			String textValue = valueFormatter.formatValue(value, rendererType);
			JLabel stringCellRenderer=(JLabel)defaultRenderer.getTableCellRendererComponent(table, textValue, isSelected,
				false, row, column);
			// The delegate is one reused label, so the foreground must be set in both branches.
			if(isSelected) {
				stringCellRenderer.setForeground(Color.WHITE);
			} else {
				stringCellRenderer.setForeground(fgColor);
			}
			int align=model.getAlignment(modIndex);
			stringCellRenderer.setHorizontalAlignment(align);
			// Non-centered cells get 4 pixels of padding on the aligned side; LEFT gives insets
			// 0,4,0,0.
			if(align!=SwingConstants.CENTER) {
				stringCellRenderer.setBorder(
					BorderFactory.createEmptyBorder(0,align==SwingConstants.LEFT?4:0,0,
						align==SwingConstants.RIGHT?4:0));
			}
			
			c=(JComponent)stringCellRenderer;
		}
		c.setEnabled(enabled);
		Font font=c.getFont();
		// Derives a new font only when the style actually differs.
		if(font.getStyle()!=style) {
			c.setFont(font.deriveFont(style));
		}
		// zebra
		boolean odd=row%2==1;
		Color color;
		// Selection wins over the item background; e.g. an unselected, unfocused row 3 without a
		// background gets the striped gray, and a focused row with a background gets that color
		// darker.
		if(isSelected) {
			if(focusedRow) {
				color=focusedSelectedColor;
			} else {
				color=odd?oddSelectedColor:evenSelectedColor;				
			}
		} else {
			color = item.getBackground();
			if (focusedRow) {
				if (color == null)
					color = focusedColor;
				else color = color.darker();
			} else {
				if (color == null) {
					color = odd ? stripedColor : Color.white;
				}
			}
		}
		c.setBackground(color);
		return c;
	}
}
