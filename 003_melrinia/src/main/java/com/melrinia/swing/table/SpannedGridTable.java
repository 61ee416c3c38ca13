/*
 * Turns XML table rows into lists of labeled cells and draws them as a grid where cells may span
 * several columns, with optional header rows above the data. The shared columnWidths array holds
 * each column's content width, excluding 8 pixels of padding per side and the one-pixel grid line.
 * getPreferredSize widens it to fit labels, and paint can refit it to the parent's width.
 * selectAtPoint maps a click onto the same geometry and reports it to the listener.
 */
package com.melrinia.swing.table;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.awtx.Theme;
import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

class SpannedGridTable extends TablePanel {
  final FormScrollPane owner3;

  public SpannedGridTable(FormScrollPane owner, FormScrollPane paramContainer, XmlElement paramXmlElement) {
    super(owner, paramContainer, paramXmlElement);
    this.owner3 = owner;
  }

  /**
   * Builds one LabeledItem per th or td child, in document order, and skips every other child
   * element; the row's id, min, max, cur and type attributes are applied to each td cell.
   */
  @Override
  protected Vector readRowCells(XmlElement rowElement) {
    XmlElement cellElement = null;
    String rowId = rowElement.getAttribute("id", null);
    String rowMin = rowElement.getAttribute("min", null);
    String rowMax = rowElement.getAttribute("max", null);
    String rowCur = rowElement.getAttribute("cur", null);
    String rowType = rowElement.getAttribute("type", null);
    Vector cells = new Vector();
    Enumeration children = rowElement.elements();
    while (children.hasMoreElements()) {
      LabeledItem cell;
      cellElement = (XmlElement) children.nextElement();
      if (cellElement.getName().equals("th")) {
        cell = new LabeledItem(cellElement.getText());
        cell.setLabel(cellElement.getText());
        // The marker q flags a header cell; paint never decodes it as a colour, so the row's
        // normal shading shows through.
        cell.setAttribute("backgroundColor", "q");
        if (cellElement.getText().trim().length() == 0)
          cell.setAttribute("empty", "");
        cell.setAttribute("align", cellElement.getAttribute("align", "CENTER"));
        cells.addElement(cell);
        continue;
      }
      if (!(cellElement.getName().equals("td")))
        continue;
      cell = new LabeledItem(cellElement.getText());
      cell.setLabel(cellElement.getText());
      cell.setAttribute("backgroundColor", cellElement.getAttribute("backgroundColor", null));
      cell.setAttribute("align", cellElement.getAttribute("align", "CENTER"));
      cell.setAttribute("colspan", cellElement.getAttribute("colspan", "1"));
      cell.setAttribute("color", cellElement.getAttribute("color", "#000000"));
      // The row id wins over the cell's own id, which falls back to the cell text; min, max, cur
      // and type come only from the row and default to an empty string.
      cell.setAttribute("id", (rowId != null) ? rowId : cellElement.getAttribute("id", cellElement.getText()));
      cell.setAttribute("min", (rowMin != null) ? rowMin : "");
      cell.setAttribute("max", (rowMax != null) ? rowMax : "");
      cell.setAttribute("cur", (rowCur != null) ? rowCur : "");
      cell.setAttribute("type", (rowType != null) ? rowType : "");
      cell.setAttribute("style", cellElement.getAttribute("style", "text"));
      cells.addElement(cell);
    }
    return cells;
  }

  /**
   * Reports a data row and column index to the listener, -1 meaning none. It returns without
   * reporting when y is at most 3 or at least the height minus 3, or x lies outside the width.
   */
  @Override
  protected void selectAtPoint(Point point) {
    int column = -1;
    // Visible header rows occupy the top, so their count is subtracted to give a data row index,
    // which is negative for a header row.
    int headerRows = (this.headerVisible) ? this.headRows.size() : 0;
    FontMetrics fontMetrics = getFontMetrics(getFont());
    int offsetY = point.y - 3;
    if ((offsetY <= 0) || (offsetY >= getHeight() - 6))
      return;
    int rowHeight = fontMetrics.getHeight() + 4;
    // Each row takes the text height plus 4 padding plus a one-pixel grid line. Example: height 12
    // gives 17 pixels per row, so y 40 (offsetY 37) is row 2 before subtracting header rows.
    int row = offsetY / (rowHeight + 1) - headerRows;
    if (offsetY == row * (rowHeight + 1))
      row = -1;
    if ((point.x < 0) || (point.x > getWidth()))
      return;
    // a point on the one-pixel grid line between two columns hits no column
    int columnRight = 0;
    // Each column spans its width plus 16 pixels of padding, then a one-pixel grid line. Example:
    // widths 50 and 30 give column 0 up to x 66, -1 at x 67, column 1 up to 113, and -1 beyond.
    for (int col = 0; col < this.columnWidths.length; ++col) {
      columnRight += this.columnWidths[col] + 16;
      if (point.x <= columnRight) {
        column = col;
        break;
      }
      columnRight += 1;
      if (point.x == columnRight) {
        column = -1;
        break;
      }
    }
    this.listener.showTable(this, row, column);
  }

  /**
   * Widens columnWidths as a side effect, never narrowing it, then derives the size from it. Data
   * rows are fitted first, growing the array when a row has more cells than columns; header rows
   * then also honour min_size.
   */
  @Override
  public Dimension getPreferredSize() {
    FontMetrics fontMetrics = getFontMetrics(getFont());
    for (int rowIndex = 0; rowIndex < this.rows.size(); ++rowIndex) {
      Vector rowCells = (Vector) this.rows.elementAt(rowIndex);
      int cellCount = rowCells.size();
      if (cellCount > this.columnWidths.length) {
        int[] widths = new int[cellCount];
        System.arraycopy(this.columnWidths, 0, widths, 0, this.columnWidths.length);
        this.columnWidths = widths;
      }
      int cellIndex = 0;
      int colspan;
      for (int column = 0; (column < this.columnWidths.length) && (cellIndex < cellCount); column += colspan, ++cellIndex) {
        LabeledItem cell = (LabeledItem) rowCells.elementAt(cellIndex);
        String label = cell.getLabel();
        colspan = getColspan(cell);
        int spannedWidth = 0;
        int lastColumn = 0;
        for (int m = 0; (m < colspan) && (column + m < this.columnWidths.length); ++m) {
          lastColumn = m + column;
          spannedWidth += this.columnWidths[lastColumn];
        }
        // Example: a label 70 pixels wide spanning columns of 20 and 30 raises the second column
        // to 50.
        int labelWidth = fontMetrics.stringWidth(label);
        // the last spanned column takes up the missing width
        if (labelWidth >= spannedWidth)
          this.columnWidths[lastColumn] += labelWidth - spannedWidth;
      }
    }
    for (int rowIndex = 0; rowIndex < this.headRows.size(); ++rowIndex) {
      Vector rowCells = (Vector) this.headRows.elementAt(rowIndex);
      int cellCount = rowCells.size();
      int cellIndex = 0;
      int colspan;
      for (int column = 0; (column < this.columnWidths.length) && (cellIndex < cellCount); column += colspan, ++cellIndex) {
        LabeledItem cell = (LabeledItem) rowCells.elementAt(cellIndex);
        String label = cell.getLabel();
        int labelWidth = fontMetrics.stringWidth(label);
        // Header cells must carry integer colums and min_size attributes; Integer.parseInt throws
        // NumberFormatException on anything else. A colums value of 0 spans every column.
        colspan = Integer.parseInt(cell.getAttribute("colums").toString());
        int minSize = Integer.parseInt(cell.getAttribute("min_size").toString());
        if (colspan == 0)
          colspan = this.columnWidths.length;
        if (colspan == 1) {
          if (labelWidth >= this.columnWidths[column])
            this.columnWidths[column] = labelWidth;
          if (minSize >= this.columnWidths[column])
            this.columnWidths[column] = minSize;
        } else if (colspan != 0) {
          int spannedWidth = 0;
          for (int offset = 0; (offset < colspan) && (column + offset < this.columnWidths.length); ++offset) {
            spannedWidth += this.columnWidths[(column + offset)];
          }
          int lastColumn = ((column + colspan - 1 >= this.columnWidths.length) ? this.columnWidths.length - 1 : column + colspan - 1);
          if (labelWidth >= spannedWidth)
            this.columnWidths[lastColumn] += labelWidth - spannedWidth;
          if (minSize >= spannedWidth) {
            this.columnWidths[lastColumn] += minSize - spannedWidth;
          }
        }
        if (colspan == 0) break;
      }
    }
    // Each row is text height plus 4, rows are separated by one-pixel lines, and 6 pixels of
    // border are added. Example: 3 rows at text height 12 give 3 * 16 + 2 + 6 = 56.
    int height = this.rows.size() * (fontMetrics.getHeight() + 4) + (this.rows.size() - 1) + 6;
    if (this.headerVisible) {
      height += this.headRows.size() * (fontMetrics.getHeight() + 4) + (this.headRows.size() - 1) + 6;
    }
    // Example: widths 50 and 30 give 32 + 1 + 80 = 113, the same right edge selectAtPoint uses.
    int width = this.columnWidths.length * 8 * 2 + (this.columnWidths.length - 1);
    for (int column = 0; column < this.columnWidths.length; ++column) {
      width += this.columnWidths[column];
    }
    return new Dimension(width, height);
  }

  /**
   * Clears the visible area to white, optionally refits the columns to the parent's width, then
   * draws visible header rows followed by data rows, with y as the text baseline.
   */
  @Override
  public void paint(Graphics g) {
    int shaded = 0;
    Rectangle visible = getVisibleRect();
    g.setColor(Color.white);
    g.fillRect(visible.x, visible.y, visible.width, visible.height);
    // Only a GridBagLayout parent's constraint insets are taken off its width; other layouts use
    // zero insets.
    LayoutManager parentLayout = getParent().getLayout();
    Object insets = new Insets(0, 0, 0, 0);
    if (parentLayout instanceof GridBagLayout) {
      insets = ((GridBagLayout) parentLayout).getConstraints(this).insets;
    }
    // Zeroing the widths makes getPreferredSize recompute them from content alone; its return
    // value is only wanted for that side effect.
    if (this.resizable) {
      for (int col = 0; col < this.columnWidths.length; ++col) {
        this.columnWidths[col] = 0;
      }
      getPreferredSize();
      ((JComponent) getParent()).setPreferredSize(getParent().getPreferredSize());

      // Needs at least one column; with none this division throws ArithmeticException.
      int evenShare = (getParent().getWidth() - ((Insets) insets).left - ((Insets) insets).right - 1) / this.columnWidths.length;

      // columns narrower than an even share get widened, the others keep their width
      int narrowCount = 0;
      int wideCount = 0;
      int[] narrowColumns = new int[this.columnWidths.length];
      int[] wideColumns = new int[this.columnWidths.length];

      for (int col = 0; col < this.columnWidths.length; ++col) {
        if (this.columnWidths[col] < evenShare) {
          narrowColumns[narrowCount] = col;
          ++narrowCount;
        } else {
          wideColumns[wideCount] = col;
          ++wideCount;
        }
      }
      // Narrow columns get the width the wide ones and their padding leave, less 16 each; if all
      // are narrow, each gets the even share less 16. Example: parent 300, no insets, widths 40,
      // 200, 20: share 99, so columns 0 and 2 get (300 - 200 - 16) / 2 - 16 = 26.
      if (narrowCount != 0) {
        if (narrowCount == this.columnWidths.length) {
          for (int col = 0; col < this.columnWidths.length; ++col)
            this.columnWidths[col] = (evenShare - 16);
        } else {
          int wideWidth = 0;
          for (int idx = 0; idx < wideCount; ++idx) {
            wideWidth += this.columnWidths[wideColumns[idx]];
          }

          int narrowWidth = (getParent().getWidth() - wideWidth - ((Insets) insets).left - ((Insets) insets).right - 16 * wideCount) / narrowCount;

          if (narrowWidth > 0) {
            for (int idx = 0; idx < narrowCount; ++idx) {
              this.columnWidths[narrowColumns[idx]] = (narrowWidth - 16);
            }
          }
        }
      }
    }
    Theme theme = Theme.getInstance();
    FontMetrics fontMetrics = getFontMetrics(getFont());
    int headerRowCount = this.headRows.size();
    int rowCount = this.rows.size();
    int cellHeight = fontMetrics.getHeight() + 4;
    int ascentOffset = fontMetrics.getAscent() + 2;
    int y = 0;
    String label;
    g.setColor(Color.BLACK);
    // Style 1 is Font.BOLD and 0 is Font.PLAIN; each header row, and each data row whose first
    // cell lacks a backgroundColor, switches to plain, while other rows keep the current font.
    Font font = new Font(g.getFont().getName(), 1, g.getFont().getSize());
    g.setFont(font);
    y += ascentOffset;
    for (int row = 0; (row < headerRowCount) && (this.headerVisible); ++row) {
      int rowStep = cellHeight + 1;
      font = new Font(font.getName(), 0, font.getSize());
      g.setFont(font);
      Vector rowCells = (Vector) this.headRows.elementAt(row);
      int x = 0;
      int column = 0;
      for (int cellIndex = 0; cellIndex < rowCells.size(); ++cellIndex) {
        LabeledItem cell = (LabeledItem) rowCells.elementAt(cellIndex);
        int colspan = Integer.parseInt(cell.getAttribute("colums").toString());
        // Here a colums value of 0 spans only the columns remaining from the current one, unlike
        // getPreferredSize, which counts every column.
        if (colspan == 0) {
          colspan = this.columnWidths.length - column;
        }
        int spannedWidth = 0;
        for (int offset = 0; (offset < colspan) && (column + offset < this.columnWidths.length); ++offset) {
          // spannedWidth moves x past each column's width, padding and grid line; alignWidth
          // counts each width plus 8 and only places the text.
          spannedWidth += this.columnWidths[(column + offset)] + 16 + 1;
        }
        int alignWidth = 0;
        for (int offset = 0; (offset < colspan) && (column + offset < this.columnWidths.length); ++offset) {
          alignWidth += this.columnWidths[(column + offset)] + 8;
        }
        label = cell.getLabel();
        int textOffset = 0;
        String align = (String) cell.getAttribute("align");
        if ((align != null) && (align.equals("CENTER"))) {
          textOffset = (alignWidth - fontMetrics.stringWidth(label)) / 2;
        } else if ((align != null) && (align.equals("RIGHT"))) {
          textOffset = alignWidth - fontMetrics.stringWidth(label);
        }
        Color textColor = g.getColor();
        g.setColor(Theme.getInstance().getBorderColor());
        g.fillRect(x, y - ascentOffset + 1, this.columnWidths[column] + 16 + 1, cellHeight);
        g.setColor(textColor);
        g.drawString(label, x + textOffset + 8, y);
        x += spannedWidth;
        column += colspan;
      }
      y += rowStep;
    }

    for (int row = 0; row < rowCount; ++row) {
      Vector rowCells = (Vector) this.rows.elementAt(row);
      // shaded starts at 1 when the first data row's first cell has no backgroundColor, so that
      // row is drawn grey.
      if ((rowCells.size() > 0) && ((((LabeledItem) rowCells.elementAt(0)).getAttribute("backgroundColor") == null)))
      {
        font = new Font(font.getName(), 0, font.getSize());
        g.setFont(font);
        if (row == 0) {
          shaded = 1;
        }
      }
      int rowStep = cellHeight + 1;
      // Rows more than one row pitch outside the visible area are not drawn, but y still advances
      // so later rows keep their positions.
      if ((y < visible.y - rowStep) || 
        (y > visible.y + visible.height + rowStep))
      {
        y += rowStep;
      } else {
        int x = 0;
        int column = 0;
        for (int cellIndex = 0; cellIndex < rowCells.size(); ++cellIndex) {
          int colspan = getColspan((LabeledItem) rowCells.elementAt(cellIndex));
          int spannedWidth = 0;
          for (int offset = 0; (offset < colspan) && (column + offset < this.columnWidths.length); ++offset) {
            spannedWidth += this.columnWidths[(column + offset)] + 16 + 1;
          }
          // column and x advance even for cells outside the visible area, so later cells keep
          // their places.
          column += colspan;
          if ((x < visible.x - spannedWidth) || (x > visible.x + visible.width))
          {
            x += spannedWidth;
          } else {
            LabeledItem cell = (LabeledItem) rowCells.elementAt(cellIndex);
            label = cell.getLabel();
            Color textColor = g.getColor();
            // The selected row gets the focus colour; otherwise a grey or white shade applies,
            // which a cell's own backgroundColor, other than q, overrides via Color.decode.
            if (row == this.selectedRow) {
              g.setColor(theme.getFocusColor());
            }
            else {
              if (shaded != 0) {
                g.setColor(new Color(237, 237, 237));
              }
              else {
                g.setColor(theme.getWhiteColor());
              }
              String background = (String) cell.getAttribute("backgroundColor");
              if ((background != null) && (!background.equals("q"))) {
                g.setColor(Color.decode(background));
              }
            }
            g.fillRect(x, y - ascentOffset + 1, spannedWidth, cellHeight);

            // Without a color attribute the text keeps the colour current before the fill; td
            // cells default to #000000.
            String color = (String) cell.getAttribute("color");
            if (color != null) {
              textColor = Color.decode(color);
            }
            g.setColor(textColor);
            int textOffset = 0;
            String align = (String) cell.getAttribute("align");
            // The 17 removes one column's padding and grid line. Example: width 50 gives
            // spannedWidth 67; a 30-pixel label centred gets offset 10 and starts at x + 18,
            // right-aligned offset 20.
            if ((align != null) && (align.equals("CENTER"))) {
              textOffset = (spannedWidth - 17 - fontMetrics.stringWidth(label)) / 2;
            } else if ((align != null) && (align.equals("RIGHT"))) {
              textOffset = spannedWidth - 17 - fontMetrics.stringWidth(label);
            }
            g.drawString(label, x + textOffset + 8, y);
            // A link style, in any letter case, adds a line one pixel below the baseline, starting
            // where the text starts.
            if ((cell.getAttribute("style") != null) && 
              ("link".equalsIgnoreCase((String) cell.getAttribute("style"))))
            {
              g.drawLine(x + textOffset + 8, y + 1, x + spannedWidth - 2 - textOffset - 8, y + 1);
            }
            x += spannedWidth;
          }
        }
        // alternate the row shading
        shaded = (shaded == 0) ? 1 : 0;
        y += rowStep;
      }
    }
  }
}
