/*
 * Table panel variant with wider padding, light-gray grid lines, a bold first row and whole-row
 * highlighting. A <tr> id or type, when present, is copied onto each of its data cells, so every
 * such cell in the row reports the same id. The height and padding hooks, the hit test and paint
 * share one geometry. Rows are 4 pixels taller than the font plus a 1-pixel separator, starting 2
 * pixels below the top. Columns are 16 pixels wider than their text, with a 1-pixel separator
 * between neighbours.
 */
package com.melrinia.swing.table;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.awtx.Theme;
import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

class TypedTablePanel extends TablePanel {
    final FormScrollPane owner2;

    public TypedTablePanel(FormScrollPane owner2, final FormScrollPane listener, XmlElement element) {
        super(owner2, listener, element);
        this.owner2 = owner2;
    }

    @Override
    protected Vector readRowCells(XmlElement row) {
        // A row id replaces every <td> id in the row, and the row type is copied to each <td> as
        // type, or as "" when absent; <th> cells get neither.
        String rowId = row.getAttributeOr("id", null);
        String type = row.getAttributeOr("type", null);
        Vector a = new Vector();
        for (Enumeration e2 = row.getChildren(); e2.hasMoreElements(); ) {
            XmlElement child = (XmlElement) e2.nextElement();
            if (child.getName().equals("th")) {
                LabeledItem cell = new LabeledItem(child.getText());
                cell.setLabel(child.getText());
                cell.setAttribute("backgroundColor", "q");
                if (child.getText().trim().length() == 0) {
                    cell.setAttribute("empty", "");
                }
                cell.setAttribute("align", child.getAttributeOr("align", "CENTER"));
                a.addElement(cell);
            } else
            if (child.getName().equals("td")) {
                LabeledItem cell = new LabeledItem(child.getText());
                cell.setLabel(child.getText());

                cell.setAttribute("align", child.getAttributeOr("align", "CENTER"));
                cell.setAttribute("colspan", child.getAttributeOr("colspan", "1"));

                cell.setAttribute("id", (rowId != null) ? rowId : (child.getAttributeOr("id", child.getText())));
                cell.setAttribute("color", child.getAttributeOr("color", "#000000"));
                cell.setAttribute("type", (type != null) ? type : (""));
                cell.setAttribute("style", child.getAttributeOr("style", "text"));
                a.addElement(cell);
            }
        }

        return a;
    }

    @Override
    protected int rowsHeight(int rows, int fontHeight) {
        // Each row adds a 1-pixel separator, and 5 more pixels cover the top and bottom lines.
        // Example: 3 rows at font height 16 give 60 + 3 + 5 = 68.
        return rows * (fontHeight + 4) + rows + 5;
    }

    @Override
    protected int columnsPadding(int cols) {
        // 8 pixels on each side of every column plus one separator between neighbours; cols is at
        // least 1 because columnWidths starts with one entry. Example: 3 columns give 48 + 2 = 50.
        return cols * 8 * 2 + (cols - 1);
    }


    @Override
    protected void selectAtPoint(Point point) {
        int row = -1, col = -1;
        FontMetrics fm = getFontMetrics(getFont());

        // After the shift, rows step by rowHeight + 1, and a shifted y on an exact multiple of
        // that step gives row -1. Example: with rowHeight 20, point.y 25 gives row 1 and point.y
        // 24 gives -1.
        int y = point.y - 3;

        if (y > 0 && y < (getHeight() - 6)) {
            int rowHeight = fm.getHeight() + 4;

            row = y / (rowHeight + 1);

            if (y == row * (rowHeight + 1)) {
                row = -1;
            }
        } else {
            return;
        }

        int x = point.x;

        if (x >= 0 && x <= getWidth()) {
            int columnRight = 0;

            // Each column ends after its width plus 16, and the following pixel maps to -1.
            // Example: widths 30 and 40 give column 0 for x 0..46, -1 at 47 and column 1 for
            // 48..103; beyond that col stays -1.
            for (int column = 0; column < columnWidths.length; column++) {
                columnRight += columnWidths[column] + 16;

                if (x <= columnRight) {
                    col = column;
                    break;
                }

                columnRight++;

                if (x == columnRight) {
                    col = -1;
                    break;
                }
            }
        } else {
            return;
        }

        listener.showTable(this, row, col);

    }

    @Override
    public void paint(Graphics g) {
        // Rows and cells far from the visible rectangle are skipped and only move the drawing
        // position forward.
        Rectangle r = getVisibleRect();
        Theme t = Theme.getInstance();
        FontMetrics fm = getFontMetrics(getFont());
        Color c = t.getFocusColor();

        int rows = this.rows.size();
        int cols = columnWidths.length;
        int rowHeight = fm.getHeight() + 4;
        int ch = fm.getAscent() + 2;
        int w = getWidth();

        g.setColor(Color.LIGHT_GRAY);
        int y = 0;
        g.drawLine(0, y, w, y);

        y += 2;
        int lineY = y;

        for (int row = 0; row < rows; row++) {
            g.drawLine(0, lineY, w, lineY);
            lineY += (rowHeight + 1);
        }

        g.drawLine(0, lineY, w, lineY);

        lineY += 2;
        g.drawLine(0, lineY, w, lineY);

        // Column separators run from the first row line down to this bottom.
        int bot = rowHeight * rows + rows + 1;

        int x = 0;

        // No separator is drawn after the last column.
        for (int col = 0; col < cols - 1; col++) {
            x += columnWidths[col] + 16;
            g.drawLine((x), y, (x), bot);
            x += 1;
        }

        g.setColor(Color.BLACK);

        // Row 0 is drawn bold; the switch to plain at row 1 happens before the visibility skip, so
        // it also takes effect when row 0 is not drawn.
        Font font = new Font(g.getFont().getName(), Font.BOLD,
                             g.getFont().getSize());
        g.setFont(font);

        int v = y + ch;

        for (int row = 0; row < rows; row++) {
            if (row == 1) {
                font = new Font(font.getName(), Font.PLAIN, font.getSize());
                g.setFont(font);
            }

            int rowStep = rowHeight + 1;

            // Rows whose baseline lies more than one row step outside the visible area are
            // skipped.
            if ( (v < r.y - rowStep) || (v > r.y + r.height + rowStep)) {
                v += rowStep;
                continue;
            }

            Vector rowCells = (Vector) this.rows.elementAt(row);
            int column = 0;

            // A cell covers its colspan of columns, as in the size calculation: span is the grid
            // column, col the cell.
            for (int col = 0, span = 0; col < rowCells.size() && span < cols;
                 span += getColspan((LabeledItem) rowCells.elementAt(col)), col++) {
                // w now holds this cell's width: each spanned column adds its width, 16 pixels of
                // padding and 1 separator pixel.
                w = 0;
                for (int k = 0; k < getColspan((LabeledItem) rowCells.elementAt(col)) && span + k < cols; k++) {
                    w += columnWidths[span + k] + 16 + 1;
                }

                // Skips cells that lie entirely left or right of the visible area.
                if ( (column < (r.x - w)) || (column > (r.x + r.width))) {
                    column += w;
                    continue;
                }

                LabeledItem item = (LabeledItem) rowCells.elementAt(col);
                String value = item.getLabel();

                // old is the color left by the previous cell's text, black for the first cell;
                // cells without a color attribute, such as <th> cells, keep it. Color.decode
                // throws NumberFormatException on a malformed value.
                Color old = g.getColor();
                // The whole selected row is highlighted, not just the selected cell.
                if (row == selectedRow) {
                    g.setColor(c);
                } else {
                    g.setColor(t.getWhiteColor());
                }

                g.fillRect(column, v - ch + 1, w - 1, rowHeight);
                String color = (String) item.getAttribute("color");
                if (color != null) {
                    old = Color.decode(color);
                }
                g.setColor(old);

                int textOffset = 0;

                String align = (String) item.getAttribute("align");
                if (align != null && align.equals("CENTER")) {
                    // w - 17 removes one column's padding and separator, which leaves the column
                    // width for a single-column cell; the text then starts 8 pixels past the cell
                    // edge plus this offset.
                    textOffset = (w - 17 - fm.stringWidth(value)) / 2;
                } else if (align != null && align.equals("RIGHT")) {
                    textOffset = w - 17 - fm.stringWidth(value);
                }

                g.drawString(value, column + textOffset + 8, v);

                if ( (item.getAttribute("style") != null) &&
                    "link".equalsIgnoreCase( (String) item.getAttribute("style"))) {
                    // Link-style cells get an underline one pixel below the baseline.
                    g.drawLine(column + textOffset + 8, v + 1,
                               column + w - 2 - textOffset - 8, v + 1);
                }
                column += w;
            }

            v += rowStep;
        }
    }

}
