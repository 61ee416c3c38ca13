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

/**
 * Grid table whose body cells can span several columns; column widths grow to fit the widest label
 * and, when resizable, are spread over the parent's width at paint time.
 */
class SpannedGridTable extends TablePanel {
  final FormScrollPane owner3;

  public SpannedGridTable(FormScrollPane owner, FormScrollPane paramContainer, XmlElement paramXmlElement) {
    super(owner, paramContainer, paramXmlElement);
    this.owner3 = owner;
  }

  /**
   * Builds one row from a row element: "th" children become header-styled cells, "td" children
   * become body cells; any other child is skipped. Row-level id, min, max, cur and type override
   * the per-cell values for every td in the row.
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
        // th cells carry a non-null backgroundColor, which paint uses to keep the row's first cell
        // from switching the font to plain or starting the shading.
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
      // With no row or cell id, the cell text serves as the id.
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
   * Maps a click to a row and column and reports it; row indices are counted after the header
   * rows, so a click in the header gives a negative row.
   */
  @Override
  protected void selectAtPoint(Point point) {
    int column = -1;
    int headerRows = (this.headerVisible) ? this.headRows.size() : 0;
    FontMetrics fontMetrics = getFontMetrics(getFont());
    // Three pixels of top margin are skipped; clicks in the margins are ignored.
    int offsetY = point.y - 3;
    if ((offsetY <= 0) || (offsetY >= getHeight() - 6))
      return;
    int rowHeight = fontMetrics.getHeight() + 4;
    // Each row takes the text height plus 4 padding plus a one-pixel grid line. Example: height 12
    // gives 17 pixels per row, so y 40 (offsetY 37) is row 2 before subtracting header rows.
    int row = offsetY / (rowHeight + 1) - headerRows;
    // A point exactly on a horizontal grid line selects no row.
    if (offsetY == row * (rowHeight + 1))
      row = -1;
    if ((point.x < 0) || (point.x > getWidth()))
      return;
    // a point on the one-pixel grid line between two columns hits no column
    int columnRight = 0;
    for (int col = 0; col < this.columnWidths.length; ++col) {
      // Each column is its width plus 8 pixels padding on each side.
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
   * Also grows columnWidths in place as a side effect, so the widths only increase between calls;
   * paint zeroes them first when resizable.
   */
  @Override
  public Dimension getPreferredSize() {
    FontMetrics fontMetrics = getFontMetrics(getFont());
    for (int rowIndex = 0; rowIndex < this.rows.size(); ++rowIndex) {
      Vector rowCells = (Vector) this.rows.elementAt(rowIndex);
      int cellCount = rowCells.size();
      // A row with more cells than known columns extends the width array, keeping existing widths
      // and adding zeros.
      if (cellCount > this.columnWidths.length) {
        int[] widths = new int[cellCount];
        System.arraycopy(this.columnWidths, 0, widths, 0, this.columnWidths.length);
        this.columnWidths = widths;
      }
      int cellIndex = 0;
      int colspan;
      // The column index advances by each cell's colspan while the cell index advances by one.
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
        // The attribute name "colums" is used as written; header cells must carry it and
        // "min_size" as integers, or parseInt throws.
        colspan = Integer.parseInt(cell.getAttribute("colums").toString());
        int minSize = Integer.parseInt(cell.getAttribute("min_size").toString());
        // A span of 0 means the cell covers all columns, and the loop stops after that cell.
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
          // A span running past the last column puts the extra width on the last column.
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
    // Rows are text height plus 4 each, one-pixel lines between rows, plus 6 pixels of margin; the
    // header block is added the same way only when visible.
    int height = this.rows.size() * (fontMetrics.getHeight() + 4) + (this.rows.size() - 1) + 6;
    if (this.headerVisible) {
      height += this.headRows.size() * (fontMetrics.getHeight() + 4) + (this.headRows.size() - 1) + 6;
    }
    // 16 pixels of padding per column and one grid line between neighbours, plus the content
    // widths.
    int width = this.columnWidths.length * 8 * 2 + (this.columnWidths.length - 1);
    for (int column = 0; column < this.columnWidths.length; ++column) {
      width += this.columnWidths[column];
    }
    return new Dimension(width, height);
  }

  @Override
  public void paint(Graphics paramGraphics) {
    int i2 = 0;
    Rectangle localRectangle = getVisibleRect();
    paramGraphics.setColor(Color.white);
    paramGraphics.fillRect(localRectangle.x, localRectangle.y, localRectangle.width, localRectangle.height);
    LayoutManager localLayoutManager = getParent().getLayout();
    Object localObject = new Insets(0, 0, 0, 0);
    if (localLayoutManager instanceof GridBagLayout) {
      localObject = ((GridBagLayout) localLayoutManager).getConstraints(this).insets;
    }
    // Widths are rebuilt from the labels, then columns narrower than an even share of the parent's
    // inner width get the space left over by the wider ones.
    if (this.resizable) {
      for (int i4 = 0; i4 < this.columnWidths.length; ++i4) {
        this.columnWidths[i4] = 0;
      }
      getPreferredSize();
      ((JComponent) getParent()).setPreferredSize(getParent().getPreferredSize());

      // Divides by the column count, so an empty width array throws here.
      int j = (getParent().getWidth() - ((Insets) localObject).left - ((Insets) localObject).right - 1) / this.columnWidths.length;

      // columns narrower than an even share get widened, the others keep their width
      int k = 0;
      int m = 0;
      int[] arrayOfInt1 = new int[this.columnWidths.length];
      int[] arrayOfInt2 = new int[this.columnWidths.length];

      for (int l = 0; l < this.columnWidths.length; ++l) {
        if (this.columnWidths[l] < j) {
          arrayOfInt1[k] = l;
          ++k;
        } else {
          arrayOfInt2[m] = l;
          ++m;
        }
      }
      if (k != 0) {
        if (k == this.columnWidths.length) {
          for (int l = 0; l < this.columnWidths.length; ++l)
            this.columnWidths[l] = (j - 16);
        } else {
          int m1 = 0;
          for (int i1 = 0; i1 < m; ++i1) {
            m1 += this.columnWidths[arrayOfInt2[i1]];
          }

          // Space left after the wide columns and their padding, split among the narrow ones;
          // nothing changes if it is not positive.
          int n = (getParent().getWidth() - m1 - ((Insets) localObject).left - ((Insets) localObject).right - 16 * m) / k;

          if (n > 0) {
            for (int i1 = 0; i1 < k; ++i1) {
              this.columnWidths[arrayOfInt1[i1]] = (n - 16);
            }
          }
        }
      }
    }
    Theme localTheme = Theme.getInstance();
    FontMetrics localFontMetrics = getFontMetrics(getFont());
    int i = this.headRows.size();
    int j = this.rows.size();
    int k = localFontMetrics.getHeight() + 4;
    int l = localFontMetrics.getAscent() + 2;
    int m = 0;
    String str1;
    paramGraphics.setColor(Color.BLACK);
    // Style 1 is bold, 0 is plain; the header loop and plain body rows switch back to plain.
    Font localFont = new Font(paramGraphics.getFont().getName(), 1, paramGraphics.getFont().getSize());
    paramGraphics.setFont(localFont);
    m += l;
    for (int n = 0; (n < i) && (this.headerVisible); ++n) {
      int i3 = k + 1;
      localFont = new Font(localFont.getName(), 0, localFont.getSize());
      paramGraphics.setFont(localFont);
      Vector localVector = (Vector) this.headRows.elementAt(n);
      int i1 = 0;
      int i9 = 0;
      for (int i5 = 0; i5 < localVector.size(); ++i5) {
        LabeledItem localLabeledItem = (LabeledItem) localVector.elementAt(i5);
        int i4 = Integer.parseInt(localLabeledItem.getAttribute("colums").toString());
        if (i4 == 0) {
          // A span of 0 covers the rest of the row from this cell.
          i4 = this.columnWidths.length - i9;
        }
        int i7 = 0;
        for (int i6 = 0; (i6 < i4) && (i9 + i6 < this.columnWidths.length); ++i6) {
          i7 += this.columnWidths[(i9 + i6)] + 16 + 1;
        }
        int i8 = 0;
        for (int i6 = 0; (i6 < i4) && (i9 + i6 < this.columnWidths.length); ++i6) {
          i8 += this.columnWidths[(i9 + i6)] + 8;
        }
        str1 = localLabeledItem.getLabel();
        int j1 = 0;
        String str2 = (String) localLabeledItem.getAttribute("align");
        if ((str2 != null) && (str2.equals("CENTER"))) {
          j1 = (i8 - localFontMetrics.stringWidth(str1)) / 2;
        } else if ((str2 != null) && (str2.equals("RIGHT"))) {
          j1 = i8 - localFontMetrics.stringWidth(str1);
        }
        Color localColor = paramGraphics.getColor();
        paramGraphics.setColor(Theme.getInstance().getBorderColor());
        // The header background fills only this cell's own column width, while the x position
        // advances by the full spanned width.
        paramGraphics.fillRect(i1, m - l + 1, this.columnWidths[i9] + 16 + 1, k);
        paramGraphics.setColor(localColor);
        paramGraphics.drawString(str1, i1 + j1 + 8, m);
        i1 += i7;
        i9 += i4;
      }
      m += i3;
    }

    for (int n = 0; n < j; ++n) {
      Vector localVector = (Vector) this.rows.elementAt(n);
      // A first body row whose first cell has no backgroundColor turns on shading for that row.
      if ((localVector.size() > 0) && ((((LabeledItem) localVector.elementAt(0)).getAttribute("backgroundColor") == null)))
      {
        localFont = new Font(localFont.getName(), 0, localFont.getSize());
        paramGraphics.setFont(localFont);
        if (n == 0) {
          i2 = 1;
        }
      }
      int i1 = k + 1;
      // Rows outside the visible rectangle, with one row of slack, are skipped but still advance
      // y.
      if ((m < localRectangle.y - i1) || 
        (m > localRectangle.y + localRectangle.height + i1))
      {
        m += i1;
      } else {
        int i5 = 0;
        int i9 = 0;
        for (int i6 = 0; i6 < localVector.size(); ++i6) {
          int j2 = getColspan((LabeledItem) localVector.elementAt(i6));
          int i7 = 0;
          for (int i8 = 0; (i8 < j2) && (i9 + i8 < this.columnWidths.length); ++i8) {
            i7 += this.columnWidths[(i9 + i8)] + 16 + 1;
          }
          i9 += j2;
          if ((i5 < localRectangle.x - i7) || (i5 > localRectangle.x + localRectangle.width))
          {
            i5 += i7;
          } else {
            LabeledItem localLabeledItem = (LabeledItem) localVector.elementAt(i6);
            str1 = localLabeledItem.getLabel();
            Color localColor = paramGraphics.getColor();
            // The selected row's focus color overrides shading and any cell backgroundColor.
            if (n == this.selectedRow) {
              paramGraphics.setColor(localTheme.getFocusColor());
            }
            else {
              if (i2 != 0) {
                paramGraphics.setColor(new Color(237, 237, 237));
              }
              else {
                paramGraphics.setColor(localTheme.getWhiteColor());
              }
              String str3 = (String) localLabeledItem.getAttribute("backgroundColor");
              if ((str3 != null) && (!str3.equals("q"))) {
                // Color.decode throws NumberFormatException on a value that is not a number.
                paramGraphics.setColor(Color.decode(str3));
              }
            }
            paramGraphics.fillRect(i5, m - l + 1, i7, k);

            String str4 = (String) localLabeledItem.getAttribute("color");
            if (str4 != null) {
              localColor = Color.decode(str4);
            }
            paramGraphics.setColor(localColor);
            int j1 = 0;
            String str5 = (String) localLabeledItem.getAttribute("align");
            if ((str5 != null) && (str5.equals("CENTER"))) {
              j1 = (i7 - 17 - localFontMetrics.stringWidth(str1)) / 2;
            } else if ((str5 != null) && (str5.equals("RIGHT"))) {
              j1 = i7 - 17 - localFontMetrics.stringWidth(str1);
            }
            paramGraphics.drawString(str1, i5 + j1 + 8, m);
            if ((localLabeledItem.getAttribute("style") != null) && 
              ("link".equalsIgnoreCase((String) localLabeledItem.getAttribute("style"))))
            {
              // Link cells get an underline one pixel below the baseline.
              paramGraphics.drawLine(i5 + j1 + 8, m + 1, i5 + i7 - 2 - j1 - 8, m + 1);
            }
            i5 += i7;
          }
        }
        // alternate the row shading
        i2 = (i2 == 0) ? 1 : 0;
        m += i1;
      }
    }
  }
}
