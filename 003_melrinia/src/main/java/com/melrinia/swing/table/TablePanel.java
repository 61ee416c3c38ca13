/*
 * Builds a grid of text cells from a <table> XML element, paints it and lets the user pick one
 * cell with the mouse or keyboard. The constructor reads caption, <tr> and <tr_head> children into
 * vectors of LabeledItem cells. getPreferredSize grows the per-column text widths so each label
 * fits across its colspan, and paint and selectAtPoint reuse those widths with fixed padding.
 * Clicks and arrow keys do not set the selection here: they pass a row and grid column to the
 * listener's showTable. selectCell turns such a position into a cell and records it. Enter and
 * double-click fire the selected cell's id as an action command.
 */
package com.melrinia.swing.table;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.awtx.Theme;
import com.melrinia.util.XmlElement;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;

class TablePanel extends JPanel {
    /** Collection of rows collected from <table> element of XML buffer. */
    protected Vector rows;

    /**
     * Rows read from <tr_head> elements, each a Vector of header cells; the sizing, painting and
     * hit testing in this class use only rows.
     */
    protected Vector headRows = null;

    /**
     * Caption text passed through FormScrollPane.toHtml; with align and image it holds the values
     * of the last <caption> child, since each one overwrites them.
     */
    String caption =  null;

    String image =  null;

    String align =  null;


    /** Widths of table columns. */
    protected int columnWidths[];

    /** Index of selected row. */
    protected int selectedRow = -1;

    /** Index of selected column. */
    protected int selectedColumn = -1;

    /** Currently selected cell. */
    protected LabeledItem selectedCell = null;

    /** Owning <form> instance. */
    protected FormScrollPane listener;

    /** Whether columns of this table can be resizable. */
    protected boolean resizable;

    /**
     * Pane given as the first constructor argument, held separately from listener, which is the
     * one that receives showTable and action calls.
     */
    final FormScrollPane owner;
    /**
     * Creates new form panel and parses its definition contained
     * in <table> element.
     *
     * @param listener   owning <form> item
     * @param element    <table> element from XML document
     */
    public TablePanel (FormScrollPane owner2,FormScrollPane listener, XmlElement element) {
        super();
        owner = owner2;

        // Both vectors must exist before readStructure fills them through addRow and addHeadRow.
        rows = new Vector();
        headRows = new Vector();
        this.listener = listener;
        // Starting with one entry means every width, padding and paint pass sees at least one
        // column; getPreferredSize later grows the array to the widest row's cell count.
        columnWidths = new int [1];
        // readRowCells can be overridden, so a subclass version runs here, before the subclass
        // constructor body has assigned its own fields.
        readStructure(element);
        setBackground(Color.white);
        setOpaque(true);

        // Focus, key and mouse events are enabled unless the event attribute is present and not
        // "1"; without the mask AWT delivers them to the process methods only when a matching
        // listener is registered.
        String s = element.getAttributeOr("event", "1");

        if ("1".equals(s)) {
            enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        }
    }

    /**
     * When set, the next mouse event of any kind is dropped, super.processMouseEvent included, and
     * the flag is cleared.
     */
    boolean ignoreNextMouse = false;

    /**
     * Reads overall table structure stored using XML tagging.
     *
     * @param element   XML node, describing <table> being constructed
     */
    private void readStructure (XmlElement element) {
        // Only the exact value "1" of the resizeble attribute makes the columns resizable.
        resizable = "1".equals(element.getAttributeOr("resizeble", "0"));

        for (Enumeration  e = element.getChildren(); e.hasMoreElements();) {
            XmlElement  child = (XmlElement )e.nextElement();

            if (child.getName().equals("caption")) {
                caption =  FormScrollPane.toHtml(child.getText());
                align = child.getAttributeOr("align",child.getText());
                image = child.getAttributeOr("image",null);


            } else
            if (child.getName().equals("tr")) {
                // Cells of each <tr> come from readRowCells, which subclasses may replace.
                addRow(readRowCells(child));
            } else
            if (child.getName().equals("tr_head")) {
                // Follows the last <tr_head> seen, visible when its visable attribute is absent;
                // this runs after the field initializer of headerVisible, because field
                // initializers run before the constructor body.
                headerVisible = "1".equals(child.getAttributeOr("visable", "1"));
                addHeadRow(readHeadCells(child));
            }

        }
    }


    /**
     * Only <th> children become header cells; other tags are skipped. Each one is tagged
     * backgroundColor "q", which selectCell refuses, and gets empty when its text is blank; align,
     * color, colums and min_size fall back to defaults.
     */
    protected Vector readHeadCells(XmlElement row) {
        Vector a = new Vector();
        for (Enumeration e2 = row.getChildren(); e2.hasMoreElements();) {
            XmlElement child = (XmlElement) e2.nextElement();
            if (child.getName().equals("th")) {
                                LabeledItem cell = new LabeledItem(child.getText());
                cell.setLabel(child.getText());
                cell.setAttribute("backgroundColor", "q");
                // Text made only of spaces also counts as blank.
                if (child.getText().trim().length() == 0) {
                    cell.setAttribute("empty", "");
                }
                cell.setAttribute("align", child.getAttributeOr("align",
                        "CENTER"));
                cell.setAttribute("color", child.getAttributeOr("color",
                        "#000000"));
                cell.setAttribute("colums", child.getAttributeOr("colums", "1"));
                cell.setAttribute("min_size",
                                  child.getAttributeOr("min_size", "0"));
                a.addElement(cell);
            }
        }
        return a;
    }

    protected boolean headerVisible = false;

    public void addHeadRow(Vector row) {
        headRows.addElement(row);
    }

    /**
     * Registers new row of the table.
     *
     * @param row   collection of cells of the row
     */
    public void addRow (Vector row) {
        rows.addElement(row);
    }

    /**
     * Collects all cells stored in the XML <td> table.
     *
     * @param row   XML <tr> table row
     */
    protected Vector readRowCells (XmlElement row) {
        // <th> children become unselectable header cells with no colspan attribute, so getColspan
        // counts them as one column. <td> children get defaults for align, colspan, color and
        // style, and an id that falls back to the cell text; Enter and double-click later send
        // that id as the action command.
        Vector a = new Vector();

        for (Enumeration  e2 = row.getChildren(); e2.hasMoreElements();) {
            XmlElement  child = (XmlElement )e2.nextElement();

            if (child.getName().equals("th")) {
                LabeledItem  cell = new LabeledItem (child.getText());
                cell.setLabel(child.getText());
                cell.setAttribute("backgroundColor", "q");
                if (child.getText().trim().length() == 0) {
                    cell.setAttribute("empty", "");
                }

                cell.setAttribute("align", child.getAttributeOr("align", "CENTER"));
                a.addElement(cell);
            } else if (child.getName().equals("td")) {
                LabeledItem  cell = new LabeledItem(child.getText());
                cell.setLabel(child.getText());
                cell.setAttribute("align", child.getAttributeOr("align", "CENTER"));
                cell.setAttribute("colspan", child.getAttributeOr("colspan", "1"));
                cell.setAttribute("id", child.getAttributeOr("id", child.getText()));

                cell.setAttribute("color", child.getAttributeOr("color", "#000000"));
                cell.setAttribute("style", child.getAttributeOr("style", "text"));
                a.addElement(cell);
            }
        }

        return a;
    }

    /**
     * Calculates preferred size for overall table.
     *
     * @return preferred size of table
     */
    @Override
    public Dimension getPreferredSize () {
        // Widths are kept across calls and only ever increased, so repeated calls settle once
        // every label fits.
        FontMetrics fm = getFontMetrics(getFont());

        for (int i = 0; i < rows.size(); i++) {
            Vector c = (Vector ) rows.elementAt(i);

            //
            // Detect widths for each column of the table
            //
            int l = c.size();

            // The array grows to the row's cell count, not to the sum of its colspans; spans that
            // reach past the last column are clipped by the bounds checks below.
            if (l > columnWidths.length) {
                int widths [] = new int [l];
                System.arraycopy(columnWidths, 0, widths, 0, columnWidths.length);
                columnWidths = widths;
            }

            // col walks grid columns and j walks cells; the update step reads the colspan of the
            // cell just handled before j moves on.
            for (int col = 0, j = 0; col < columnWidths.length && j < l;
                     col += getColspan((LabeledItem )c.elementAt(j++))) {
                LabeledItem  item = (LabeledItem )c.elementAt(j);
                String value = item.getLabel();

                int colspan = getColspan(item);

                //
                // Calculate combined width of all cells to be spanned.
                //
                int width = 0;
                int last = 0;

                // last ends on the rightmost spanned column that exists, and any shortfall is
                // added there. Example: a two-column cell over widths 10 and 20 with text 50 wide
                // gives width 30, last 1, and column 1 becomes 40; equal widths add zero.
                for (int k = 0; k < colspan && (col + k) < columnWidths.length;
                         k++) {
                    width += columnWidths[(last = col + k)];
                }

                //
                // Get preferred width of string field and expand combined width
                // of cells to be spanned for these cells to accomodate string.
                //
                int sw = fm.stringWidth(value);

                
                if (sw >= width) {
                    columnWidths[last] += sw - width;
                }
                
            }
        }

        // Height and horizontal padding go through overridable hooks, so a subclass can change
        // spacing without repeating the width pass.
        int height = rowsHeight(rows.size(), fm.getHeight());
        int w = columnsPadding(columnWidths.length);

        for (int i = 0; i < columnWidths.length; i++) {
            w += columnWidths[i];
        }

        return new Dimension(w, height);
    }

  /**
   * Each row is the font height plus 4 pixels, the same step that paint and selectAtPoint use
   * directly in this class.
   */
  protected int rowsHeight(int rows, int fontHeight) {
        return rows * (fontHeight + 4);
    }

    /**
     * Four pixels per column, matching the +4 per column used in paint and selectAtPoint.
     */
    protected int columnsPadding(int cols) {
        return cols * 4;

    }

    /**
     * A missing or blank colspan counts as one column; any other text goes to Integer.parseInt,
     * which throws NumberFormatException if it is not an integer.
     */
    protected int getColspan(LabeledItem item) {
        String colspan = (String) item.getAttribute("colspan");

        if ((colspan != null) && (colspan.trim().length() != 0)) {
            return Integer.parseInt(colspan);
        }

        return 1;
    }

    /**
     * Tells the minimum size for the table. This is the same
     * as its preferred size.
     *
     * @return minimum size for table cell
     */
    @Override
    public Dimension getMinimumSize () {
        return getPreferredSize();
    }

    /**
     * Raw painting method for table with data. Draws cell borders,
     * the selected cell and column separators.
     *
     * @param gr   graphics context allowing device independent painting
     */
    @Override
    public void paint (Graphics gr) {
        // Called only for its side effect of growing columnWidths to fit the current labels before
        // the layout below reads them.
        getPreferredSize();
        Theme t = Theme.getInstance();
        FontMetrics fm = getFontMetrics(getFont());
        Color c = t.getFocusColor();
        gr.setColor(Color.black);

        int rows = this.rows.size();
        int cols = columnWidths.length;
        int fontHeight = fm.getHeight();
        // Same value as rowsHeight in this class, computed inline rather than through the hook.
        int ch = this.rows.size() * (fontHeight + 4);
        int v = fm.getAscent() + 2;
        int w = 0;

        // Draws each column's left edge; after the loop w is the sum of widths plus 4 per column,
        // reused for the right border and the row lines.
        for (int col = 0; col < cols; col++) {
            gr.drawLine(w,
                         0,
                         w,
                         ch);
            w += columnWidths[col] + 4;
        }

        //painting all cells
        for (int idx =0; idx < rows; idx++) {
            Vector r = (Vector )this.rows.elementAt(idx);

            int columnStart = 0;

            // Same cell-by-colspan walk as getPreferredSize; columnStart is the pixel x of the
            // current cell's left edge.
            for (int col = 0, j = 0; col < columnWidths.length && j < r.size();
                     col += getColspan((LabeledItem )r.elementAt(j++))) {
                LabeledItem  item = (LabeledItem )r.elementAt(j);
                String value = item.getLabel();
                int colspan = getColspan(item);
                //
                // Calculate combined width of all cells to be spanned.
                //
                int width = 0;
                int align = 0;

                // Each spanned column adds its width and its 4 pixels of padding, so the cell
                // reaches the next cell's left edge.
                for (int k = 0; k < colspan && (col + k) < columnWidths.length;
                         k++) {
                    width += columnWidths[col + k] + 4;
                }

                // Header cells with text are filled gray; blank header cells fall through to the
                // selection or white fill like data cells.
                if (item.getAttribute("backgroundColor") != null &&
                        item.getAttribute("empty") == null) {
                    gr.setColor(new Color(0xCCCCCC));
                    gr.fillRect
                            (columnStart + 1, idx * (fontHeight + 4), width - 1,
                            fontHeight + 4);
                } else {
                    // Compares object identity with the cell that selectCell stored.
                    if (item == selectedCell) {
                        gr.setColor(c);
                        gr.fillRect
                                (columnStart + 1, idx * (fontHeight + 4), width - 1,
                                fontHeight + 4);
                    } else {
                        gr.setColor(t.getWhiteColor());
                        gr.fillRect
                                (columnStart + 1, idx * (fontHeight + 4), width - 1,
                                fontHeight + 4);
                    }
                }

                gr.setColor(Color.black);

                int newColumnStart = columnStart;

                // CENTER centers the label in the spanned width, any other align value indents by
                // 2 pixels, and a missing align leaves the text at the cell edge.
                if (item.getAttribute("align") != null) {
                    if (((String) item.getAttribute("align")).equalsIgnoreCase(
                            "CENTER")) {
                        newColumnStart += (width - fm.stringWidth(value)) / 2 +
                                1;
                    } else {
                        newColumnStart += 2;
                    }
                }

                // The baseline sits ascent plus 2 pixels below the row top.
                gr.drawString(value, newColumnStart, idx * (fontHeight + 4) + v);

                // Cells styled link get an underline one pixel below the baseline, width - 2
                // pixels long from the text start.
                if ((item.getAttribute("style") != null) &&
                        "link".equalsIgnoreCase((String )item.getAttribute("style"))) {
                   
                    gr.drawLine
                            (newColumnStart, idx * (fontHeight + 4) + v + 1,
                            newColumnStart + width - 2, idx * (fontHeight + 4) + v + 1);
                    
                }

                columnStart += width;
            }
        }

        gr.setColor(Color.black);
        // Right border, one pixel inside the total width w.
        gr.drawLine
                (w - 1, 0, w - 1, ch);

        int lineY = 0;

        // One line at each row's top, then a closing line one pixel above the end of the last row.
        for (int idx = 0; idx < rows; idx++) {
            gr.drawLine(0, lineY, w - 2, lineY);
            lineY += fontHeight + 4;
        }

        gr.drawLine(0, lineY - 1, w - 2, lineY - 1);
    }

    /**
     * Processes keyboard events from <form>'s table.
     *
     * @param ke   parsed keyboard event
     */
    @Override
    protected void processKeyEvent (KeyEvent ke) {
        // Keys do nothing until some cell is selected.
        if (selectedCell == null) {
            return;
        }

        switch (ke.getID()) {
        case KeyEvent.KEY_PRESSED:
            switch (ke.getKeyCode()) {
            case KeyEvent.VK_ENTER:

                if (selectedCell != null) {
                    // The action uses the listener as its source and the cell's id as its command.
                    listener.fireActionPerformed(new ActionEvent (listener, ActionEvent.ACTION_PERFORMED,
                        (String )selectedCell.getAttribute("id")));
                }

                break;

            case KeyEvent.VK_RIGHT:
                // Right moves past the whole selected cell, because selectedColumn is that cell's
                // first grid column; left, up and down move by one position. None of these
                // positions are bounds-checked here.
                listener.showTable(this, selectedRow, selectedColumn + getColspan(selectedCell));
                break;

            case KeyEvent.VK_LEFT:
                listener.showTable(this, selectedRow, selectedColumn - 1);
                break;

            case KeyEvent.VK_DOWN:
                listener.showTable(this, selectedRow + 1, selectedColumn);
                break;

            case KeyEvent.VK_UP:
                listener.showTable(this, selectedRow - 1, selectedColumn);
                break;
            }

            break;

        case KeyEvent.KEY_RELEASED:
            break;

        case KeyEvent.KEY_TYPED:
            break;
        }
    }

    /**
     * Calculates cell for the table that resides in the given row
     * and column.
     *
     * @param row     table row
     * @param column  starting cell column
     */
    final void selectCell (int row, int column) {
        // A row outside the table leaves the current selection unchanged.
        if ((row < 0) || (row >= rows.size())) {
            return;
        }

        Vector r = (Vector ) rows.elementAt(row);
        LabeledItem  item = null;
        int value = 0, colspan = 0, i = 0;

        // Adds colspans cell by cell until one covers column. Example: colspans 2 and 1 with
        // column 2: the first cell covers 0..1, value becomes 2, and the second cell covers 2 and
        // is chosen.
        for (i = 0; value <= column && i < r.size(); i++) {
            LabeledItem cell = (LabeledItem )r.elementAt(i);
            colspan = getColspan(cell);

            if (value <= column && value + colspan > column) {
                item = cell;
                break;
            }

            value += colspan;
        }

        if (item == null) {
            return;
        }

        // Header and blank header cells cannot be selected, and the previous selection stays.
        if ( "q".equals((String) item.getAttribute("backgroundColor")) ||
                (item.getAttribute("empty") != null)) {
            return;
        }

        selectedCell = item;
        // Stores the cell's first grid column, not the requested one: asking for column 1 inside a
        // cell spanning 0..1 stores 0.
        selectedColumn = value;
        selectedRow = row;
    }


    /**
     * Processes mouse event occured over <form>'s table.
     *
     * @param me   parsed mouse event
     */
    @Override
    public void processMouseEvent (MouseEvent me) {

        // Events that return early here never reach super.processMouseEvent, so registered mouse
        // listeners do not see them.
        if (!isEnabled()) {
            return;
        }

        if (me.isPopupTrigger()) {
            return;
        }

        if (ignoreNextMouse) {
            ignoreNextMouse = false;
            return;
        }

       

        switch (me.getID()) {
        case MouseEvent.MOUSE_CLICKED:
            // Both press and click run the selection step; a click count of 2 or more then also
            // fires the selected cell's id.
            requestFocus();
            selectAtPoint(me.getPoint());
            if( selectedCell != null && me.getClickCount() >= 2){
                listener.fireActionPerformed(new ActionEvent
                    (listener, ActionEvent.ACTION_PERFORMED,
                    (String )selectedCell.getAttribute("id")));

            }
            break;
        case MouseEvent.MOUSE_PRESSED:
            requestFocus();
            selectAtPoint(me.getPoint());
            break;
        }

        super.processMouseEvent(me);
    }

    /**
     * Clears selected row, column and cell.
     */
    final void clearSelection () {
        selectedColumn = -1;
        selectedRow = -1;
        selectedCell = null;
    }

    /**
     * Finds the row and column under the point and passes them to the listener.
     */
    protected void  selectAtPoint(Point point) {
        // Uses the same geometry as paint. Rows step by font height plus 4, and column k covers
        // from one pixel past its left edge through its width plus 4. Example: widths 30 and 40
        // give column 0 for x 1..34 and column 1 for x 35..77.
        int row =-1, col =-1;
        FontMetrics fm = getFontMetrics(getFont());
        int fontHeight = fm.getHeight();
        int ch = rows.size() * (fontHeight + 4);
        int w =  columnWidths.length * 4;



        for (int column = 0; column < columnWidths.length; column++) {
            w += columnWidths[column];
        }

        int y = point.y - 0;
        // Points on the top edge, or at or below the bottom of the last row, are ignored.
        if (y > 0 && y < ch) {

            row = y / (fontHeight + 4);
        } else {

            return;
        }

        int x = point.x - 0;
        if (x > 0 && x < w) {

            int cc = 0;

            for (int column = 0; column < columnWidths.length; column++) {
                if (x >= cc + 1 && x <= cc + columnWidths[column] + 4) {
                    col = column;
                    break;
                }

                cc += columnWidths[column] + 4;
            }
        } else {

            return;
        }

        // Sends a grid column rather than a cell index, which is the form selectCell resolves to a
        // cell.
        listener.showTable(this, row, col);

    }
}
