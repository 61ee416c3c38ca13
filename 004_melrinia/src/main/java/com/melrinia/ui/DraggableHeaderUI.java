/*
 * Paints a table header by drawing the cells across the clip from left to right, using the column
 * widths, each cell with a darker bottom line and grid lines on both edges. The space to the right
 * of the last column is filled with a split gradient. A column being dragged is painted last, at
 * its drag offset, over its cleared slot. It works on the header and rendererPane fields inherited
 * from BasicTableHeaderUI.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class DraggableHeaderUI extends BasicTableHeaderUI {

	/**
	 * Each call returns a new instance, so no paint state is shared between headers.
	 */
	public static ComponentUI createUI(JComponent component) {
		return new DraggableHeaderUI();
	}

	public void paint(Graphics graphics, JComponent component) {
		// With no columns, nothing is painted, not even the fill area.
		if(header.getColumnModel().getColumnCount() <= 0) return;

		Rectangle clipBounds = graphics.getClipBounds();
		Point left = clipBounds.getLocation();
		Point right = new Point(clipBounds.x + clipBounds.width - 1, clipBounds.y);
		TableColumnModel cm = header.getColumnModel();
		// columnAtPoint returns -1 outside any column, so a clip start before the columns maps to
		// column 0 and a clip end past them maps to the last column.
		int cMin = header.columnAtPoint(left);
		int cMax = header.columnAtPoint(right);

		if(cMin == -1) cMin = 0;
		if(cMax == -1) cMax = cm.getColumnCount() - 1;

		TableColumn draggedColumn = header.getDraggedColumn();
		// The rectangle starts at the first visible column and is moved right by each width. When
		// the loop ends, its x is the right edge of the painted columns, where the gradient fill
		// begins.
		Rectangle headerRect = header.getHeaderRect(cMin);

		for(int column = cMin; column <= cMax; column++) {
			TableColumn aColumn = cm.getColumn(column);
			int columnWidth = aColumn.getWidth();
			headerRect.width = columnWidth;

			// The dragged column is skipped here and drawn later at its offset.
			if(aColumn != draggedColumn) {
				paintHeaderCell(graphics, headerRect, column);
			}

			headerRect.x += columnWidth;
		}

		// заполняем область справа от последней колонки

		paintDragShadow(graphics, clipBounds, headerRect);

		// закрашиваем исходное место и рисуем перетаскиваемый заголовок со смещением

		if(draggedColumn != null) {
			// The index is found by identity in the column model, and getHeaderRect gives the slot
			// the column occupies.
			int column = columnIndex(draggedColumn);
			Rectangle r = header.getHeaderRect(column);

			// Clears the slot with the parent's background, leaving its rightmost pixel column
			// untouched.
			graphics.setColor(header.getParent().getBackground());
			graphics.fillRect(r.x, r.y, r.width - 1, r.height);
			// Shifting by the dragged distance and painting last puts the moving header over its
			// neighbours.
			r.x += header.getDraggedDistance();

			paintHeaderCell(graphics, r, column);
		}

		// Drops the renderer components that paintComponent added, so the pane keeps none between
		// paints.
		rendererPane.removeAll();
	}

	private void paintHeaderCell(Graphics graphics, Rectangle bounds, int column) {
		Component component = this.getRendererComponent(column);
		rendererPane.paintComponent(graphics, component, header, bounds.x, bounds.y, bounds.width, bounds.height, true);

		// нижняя тень

		graphics.setColor(component.getBackground().darker().darker());
		// The bottom line uses the renderer background darkened twice.
		graphics.drawLine(bounds.x - 1, bounds.y + bounds.height - 1, bounds.x + bounds.width - 1, bounds.height - 1);

		// сетка = линии левого и правого края

		graphics.setColor(header.getTable().getGridColor());
		// Grid lines sit at x-1 and x+width-1 and stop two pixels above the bottom.
		graphics.drawLine(bounds.x - 1, bounds.y, bounds.x - 1, bounds.y + bounds.height - 2);
		graphics.drawLine(bounds.x + bounds.width - 1, bounds.y, bounds.x + bounds.width - 1, bounds.y + bounds.height - 2);
	}

	private int columnIndex(TableColumn column) {
		TableColumnModel cm = header.getColumnModel();
		for(int i = 0; i < cm.getColumnCount(); i++) {
			if(cm.getColumn(i) == column) {
				return i;
			}
		}

		return -1;
	}

	private void paintDragShadow(Graphics graphics, Rectangle clip, Rectangle bounds) {

		// Covers from the end of the columns to the right edge of the clip. Example: clip x 0,
		// width 500, and columns ending at 420 give x 420 and width 80.
		Rectangle shadow = new Rectangle();
		shadow.x = bounds.x;
		shadow.width = clip.width + clip.x - bounds.x;
		shadow.y = bounds.y;
		shadow.height = bounds.height;

		SwingPainter.drawSplitGradient(graphics, shadow, false);

		graphics.setColor(header.getBackground().darker().darker());
		graphics.drawLine(shadow.x - 1, shadow.height - 1, shadow.x + shadow.width, shadow.height - 1);
	}

	private Component getRendererComponent(int column) {
		TableColumn aColumn = header.getColumnModel().getColumn(column);
		TableCellRenderer renderer = aColumn.getHeaderRenderer();
		if (renderer == null) renderer = header.getDefaultRenderer();

		// Uses the column's own header renderer, or else the header default, with no selection or
		// focus and row -1.
		return renderer.getTableCellRendererComponent(header.getTable(), aColumn.getHeaderValue(), false, false, -1, column);
	}



}
