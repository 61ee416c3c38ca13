/*
 * Swing table header UI that paints only the columns within the clip, in either component
 * orientation. It fills the space right of the last column with a SwingPainter gradient, and draws
 * a dragged column last at its dragged offset. After painting, it repaints the row viewport of the
 * enclosing scroll pane. This requires the header to sit in a JViewport inside a JScrollPane.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableHeaderUI extends BasicTableHeaderUI {
	/**
	 * Factory Swing calls to install this UI; each call returns a new instance.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new TableHeaderUI();
	}

	@Override
	public void paint(Graphics g, JComponent c) {

		// With no columns, nothing is painted, including the trailing background and the viewport
		// repaint.
		if (header.getColumnModel().getColumnCount() <= 0) {
			return;
		}

		boolean ltr = header.getComponentOrientation().isLeftToRight();

		Rectangle clip = g.getClipBounds();
		Point left = clip.getLocation();
		Point right = new Point(clip.x + clip.width - 1, clip.y);
		TableColumnModel cm = header.getColumnModel();

		// The clip's left and right ends are swapped in right-to-left order so that cMin is the
		// lower column index. columnAtPoint returns -1 beyond the columns, which then falls back
		// to the first or last index.
		int cMin = header.columnAtPoint(ltr ? left : right);
		int cMax = header.columnAtPoint(ltr ? right : left);

		if (cMin == -1) {
			cMin = 0;
		}
		if (cMax == -1) {
			cMax = cm.getColumnCount() - 1;
		}
		TableColumn draggedColumn = header.getDraggedColumn();
		int columnWidth;
		TableColumn aColumn;

		cm.getColumnMargin();
		Rectangle cellRect = header.getHeaderRect(ltr ? cMin : cMax);
		int i;
		// Walks columns in visual left-to-right order, so right-to-left starts at cMax and counts
		// down. Each step adds the column's width to x, which leaves cellRect just right of the
		// last painted column.
		for (i = ltr ? cMin : cMax; ltr ? i <= cMax : i >= cMin; i += ltr ? 1 : -1, cellRect.x += columnWidth) {
			aColumn = cm.getColumn(i);
			columnWidth = aColumn.getWidth();
			cellRect.width = columnWidth;
			// The dragged column is skipped here and painted last, on top of its neighbours.
			if (aColumn != draggedColumn) {
				paintHeaderCell(g, cellRect, i);
			}
		}

		// Compares the clip width with the right edge reached; any remaining space gets the
		// trailing background.
		if (clip.getWidth() > cellRect.x) {
			paintTrailingBackground(g, clip, cellRect);
		}

		if (draggedColumn != null) {
			int draggedColumnIndex = columnIndex(draggedColumn);
			Rectangle draggedCellRect = header
					.getHeaderRect(draggedColumnIndex);
			// First clears the column's home slot with the parent's background, then paints the
			// column shifted by the drag distance.
			g.setColor(header.getParent().getBackground());
			g.fillRect(draggedCellRect.x, draggedCellRect.y,
					draggedCellRect.width, draggedCellRect.height);

			draggedCellRect.x += header.getDraggedDistance();
			g.setColor(header.getBackground());
			g.fillRect(draggedCellRect.x, draggedCellRect.y,
					draggedCellRect.width, draggedCellRect.height);

			paintHeaderCell(g, draggedCellRect, draggedColumnIndex);
		}
		// Drops the renderer components added while painting the cells.
		rendererPane.removeAll();
		// Any parent other than a JViewport inside a JScrollPane makes these casts throw
		// ClassCastException.
		JViewport vp = (JViewport) c.getParent();
		JScrollPane sp = (JScrollPane) vp.getParent();
		JViewport vpRows = sp.getViewport();
		int headerHeight = header.getTable().getHeight();
		int viewportHeight = vpRows.getHeight();
		// Repaints the row viewport from a y equal to the table's height downward, the area below
		// the rows.
		vpRows.repaint(0, headerHeight, vpRows.getWidth(), viewportHeight);
	}

	private void paintHeaderCell(Graphics g, Rectangle cellRect, int columnIndex) {
		Component component = this.getHeaderComponent(columnIndex);
		rendererPane.paintComponent(g, component, header, cellRect.x,
				cellRect.y, cellRect.width, cellRect.height, true);
	}

	/**
	 * Matches by identity, returning -1 if the column is not in the model.
	 */
	private int columnIndex(TableColumn column) {
		TableColumnModel tcm = header.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			if (tcm.getColumn(i) == column) {
				return i;
			}
		}
		return -1;
	}

	private void paintTrailingBackground(Graphics g, Rectangle clip,
			Rectangle lastCell) {
		// Covers the area from the last cell's x to the clip width at the header height, then
		// draws a twice-darkened line along its bottom.
		Rectangle r = new Rectangle();
		r.x = lastCell.x;
		r.width = clip.width - lastCell.x;
		r.y = lastCell.y;
		r.height = lastCell.height;
		SwingPainter.drawSplitGradient(g, r, false);
		g.setColor(header.getBackground().darker().darker());
		g.drawLine(r.x, r.height - 1, r.x + r.width, r.height - 1);
	}

	/**
	 * A column's own header renderer takes precedence over the header default; row -1 marks a
	 * header cell.
	 */
	private Component getHeaderComponent(int columnIndex) {
		TableColumn aColumn = header.getColumnModel().getColumn(columnIndex);
		TableCellRenderer renderer = aColumn.getHeaderRenderer();
		if (renderer == null) {
			renderer = header.getDefaultRenderer();
		}
		return renderer.getTableCellRendererComponent(header.getTable(),
				aColumn.getHeaderValue(), false, false, -1, columnIndex);
	}
}
