/*
 * Draws a grid of text rows in which some rows own hidden child rows, shown or hidden by clicking
 * an icon or pressing the right and left arrows, with optional bold footer rows below a double
 * line. Parsing builds rows from XML and registers each row that holds nested tr elements in
 * groupRows, with a SliderCacheEntry that keeps its children, its expanded flag and the bounds of
 * its last painted icon. getPreferredSize measures every body and footer row, widening
 * columnWidths and filling rowHeights; paint, locateCell and the scroll helpers all read those
 * arrays. So after rows change, rowHeights is reset and getPreferredSize must run before the next
 * paint. Expanded groups and visible rows can be saved into a Hashtable as text keys built from
 * the primary columns and applied again after the table is rebuilt.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.plaf.ColorUIResource;

import sun.swing.SwingUtilities2;

/**
 * Renders table that may contain rows that can be expanded and collapsed like
 * expandable nodes in JTree.
 */
class ExpandableTable extends HtmlTablePanel {

    /**
     * Array of columns used to determine rows in this table (it is used
     * for row state restoration when table is updated).
     */
    private int[] primaryColumns;

    /**
     * Icon of a collapsed group row.
     */
    private ImageHolder closedIcon;

    /**
     * Icon of an expanded group row.
     */
    private ImageHolder openedIcon;

    /**
     * Rows with children.
     */
    private Map groupRows;

    /**
     * Table footer rows.
     */
    private Vector footerRows;

    /**
     * Scroll position computed for the selected row.
     */
    private int scrollPosition;

    /**
     * Heights of the rows (excluding fill between the rows).
     */
    private int[] rowHeights = new int[1];

    /**
     * Creates scrollable component of specified size that renders an
     * HTML-table.
     *
     * @param listener listens for mouse events
     * @param tableElem an HTML-table specification
     */
    public ExpandableTable(FormScrollPane listener, XmlElement tableElem) {
        // The superclass receives the listener and the table element first; the two icons are then
        // loaded as resources relative to FormScrollPane, and closedIcon's width also serves as
        // the indent unit for group and child rows in layout and painting.
        super(listener, tableElem);
        closedIcon = new ImageHolder(FormScrollPane.class, "rc/closed.gif");
        openedIcon = new ImageHolder(FormScrollPane.class, "rc/opened.gif");
        addMouseMotionListener(new MouseMotionHandler(this));
    }


    @Override
    public Dimension getPreferredSize() {
        // All measuring uses the metrics of the component's current font.
        FontMetrics fm = getFontMetrics(getFont());
        int row;
        // Body rows and footer rows are measured together; footer indexes continue after the last
        // body row, so footer heights start at index rows.size() in rowHeights.
        int maxRows = rows.size();
        if (footerRows != null) {
            maxRows += footerRows.size();
        }
        // rowHeights only grows here; callers that add or remove rows first replace it with a
        // one-element array, because the table height below sums every entry, including entries
        // left over from a longer row list.
        if (maxRows > rowHeights.length) {
            int[] newHeights = new int[maxRows];
            System.arraycopy(
                    rowHeights, 0, newHeights, 0, rowHeights.length);
            rowHeights = newHeights;
        }
        for (row = 0; row < maxRows; row++) {
            // Each row starts at one text line plus 4 pixels and grows only when a cell wraps into
            // more lines.
            int rowHeight = fm.getHeight() + 4;
            Vector rowCells;
            if (row < rows.size()) {
                rowCells = (Vector) rows.elementAt(row);
            }
            else {
                // Reached only when footerRows is non-null, because maxRows exceeds rows.size()
                // only after footer rows were counted.
                rowCells = (Vector) footerRows.elementAt(row - rows.size());
            }
            int cellCount = rowCells.size();
            // A row with more cells than known columns widens columnWidths; new columns start at
            // width zero, so their width comes entirely from the text measured below.
            if (cellCount > columnWidths.length) {
                int[] newWidths = new int[cellCount];
                System.arraycopy(
                        columnWidths, 0, newWidths, 0, columnWidths.length);
                columnWidths = newWidths;
            }
            // col walks grid columns and advances by each cell's colspan, while newCol walks the
            // cells of the row; the loop stops at the end of either, so cells beyond the last
            // column are not measured.
            for (int col = 0, newCol = 0; col < columnWidths.length
                    && newCol < cellCount; col += getColspan(
                    (TableCell) rowCells.elementAt(newCol)), newCol++) {
                TableCell cell = (TableCell) rowCells.elementAt(newCol);
                String text = cell.getText();
                int colspan = getColspan(cell);
                int maxWidth = 0;
                int lastColumn = 0;
                // maxWidth is the combined width of the columns the cell spans, clipped at the
                // last known column, and lastColumn ends on the rightmost of them, which takes any
                // extra width.
                for (int i = 0; i < colspan && ((col + i)
                        < columnWidths.length); i++) {
                    lastColumn = col + i;
                    maxWidth += columnWidths[lastColumn];
                }
                // With breakFromMargin false the text is split only at separate <p> and <br/>
                // tokens, never by width, so each resulting line must fit and widens the column if
                // it does not.
                String[] lines = wrapText(fm, text, maxWidth, true, false);
                for (int i = 0; i < lines.length; i++) {
                    String curString = lines[i];
                    // A line that starts with a difrent_color_line tag is measured without the
                    // tag, because paint removes it and draws only the text after the closing tag.
                    if (curString.indexOf("<difrent_color_line") != -1) {
                        curString =
                                curString.substring(curString.indexOf(
                                        "</difrent_color_line>")
                                        + "</difrent_color_line>".length());
                    }
                    int curWidth = fm.stringWidth(curString);
                    // Only the first cell of a row is widened for the expand icon: a group row by
                    // one closedIcon width and a child row by two, matching the indent that paint
                    // applies.
                    if (groupRows != null && newCol == 0) {
                        if (groupRows.get(rowCells) != null) {
                            curWidth += closedIcon.getImage().getWidth(null);
                        }
                        else if (isChildRow(rowCells)) {
                            curWidth += 2 * closedIcon.getImage().getWidth(null);
                        }
                    }
                    // The excess goes to the last spanned column. Example: a single-column cell
                    // over a column of width 60 with a line measuring 75 raises that column to 75,
                    // and maxWidth becomes 75 for the next line. For a cell spanning widths 50 and
                    // 30 with a line of 100, the second column becomes 50 and maxWidth is set to
                    // 50.
                    if (curWidth >= maxWidth) {
                        columnWidths[lastColumn] += curWidth - maxWidth;
                        maxWidth = columnWidths[lastColumn];
                    }
                }
                int rowsNumber = lines.length;

                // A wrapped cell needs the first line plus padding and one font height per extra
                // line; with a font height of 15 and 3 lines that is 19 + 30 = 49, and the tallest
                // cell in the row sets the row height.
                if (rowsNumber > 1) {
                    int possibleHeight =
                            fm.getHeight() + 4
                            + fm.getHeight() * (rowsNumber - 1);
                    if (rowHeight < possibleHeight) {
                        rowHeight = possibleHeight;
                    }

                }
            }


            rowHeights[row] = rowHeight;
        }
        // The 6 and the rows.size() - 1 term add room for the border and the one-pixel separators;
        // the sum below runs over the whole rowHeights array, which covers body and footer rows.
        int tableHeight = rows.size() - 1 + 6;
        for (row = 0; row < rowHeights.length; row++) {
            tableHeight += rowHeights[row];
        }
        // Each column gets 8 pixels of padding on both sides plus one pixel per separator.
        // Example: widths 50, 60 and 70 give 3 * 16 + 2 = 50 before the widths, then 230 in total.
        int tableWidth = columnWidths.length
                * 8
                * 2
                + (columnWidths.length - 1);
        for (int col = 0; col < columnWidths.length; col++) {
            tableWidth += columnWidths[col];
        }
        return new Dimension(tableWidth, tableHeight);
    }


    @Override
    public void paint(Graphics g) {
        // paint relies on rowHeights and columnWidths from the last getPreferredSize call and
        // indexes rowHeights for every body and footer row, so that call must have run since the
        // rows last changed.
        Rectangle viewRect = getVisibleRect();
        AppMetalTheme theme = AppMetalTheme.getInstance();
        FontMetrics fm = getFontMetrics(getFont());
        ColorUIResource textHighlight = theme.getTextHighlightColor();
        int rowsCount = rows.size();
        int colsCount = columnWidths.length;
        // textOffset is the distance from a row's upper line to its first baseline; cell
        // backgrounds are filled from baseline - textOffset + 1.
        int textOffset = fm.getAscent() + 2;
        int xOffset = 0;
        int width = getWidth();

        // Draw 'table' lines
        g.setColor(Color.LIGHT_GRAY);
        int yOffset = 0;
        // The top line sits at y 0 and the first row's upper line two pixels below it.
        g.drawLine(0, yOffset, width, yOffset);
        yOffset += 2;
        int lineY = yOffset;

        int tableHeight = rowsCount + 1;

        // One horizontal line is drawn above each body row, stepping by the row height plus a
        // one-pixel separator; tableHeight accumulates the same sizes for the vertical lines.
        for (int i = 0; i < rowsCount; i++) {
            tableHeight += rowHeights[i];
            g.drawLine(0, lineY, width, lineY);
            lineY += rowHeights[i] + 1;
        }
        // Two lines two pixels apart close the body and mark where footer rows begin.
        g.drawLine(0, lineY, width, lineY);
        lineY = lineY + 2;
        g.drawLine(0, lineY, width, lineY);

        // Vertical separators sit after each column's width plus 16 pixels of padding, one between
        // each pair of columns, and reach only down to the body height summed above, not into the
        // footer.
        for (int i = 0; i < colsCount - 1; i++) {
            xOffset += columnWidths[i] + 16;
            g.drawLine(xOffset,
                    yOffset,
                    xOffset,
                    tableHeight);
            xOffset++;
        }

        g.setColor(Color.BLACK);
        // The first row is drawn bold; the font is derived from the Graphics font rather than from
        // the component font.
        Font boldFont = new Font(g.getFont().getName(), Font.BOLD, g.getFont().getSize());
        g.setFont(boldFont);
        xOffset = 0;
        int maxRows = rowsCount;
        if (footerRows != null) {
            maxRows += footerRows.size();
        }
        // baseline tracks the text baseline of the current row, starting just below the top double
        // line.
        int baseline = yOffset + textOffset;
        // Icon bounds are cleared before drawing so that only icons painted in this pass, those of
        // visible group rows, can be hit by selectCellAt.
        if (groupRows != null) {
            Iterator boundsIter = groupRows.values().iterator();
            while (boundsIter.hasNext()) {
                ((SliderCacheEntry) boundsIter.next()).bounds = null;
            }
        }
        for (int counter = 0; counter < maxRows; counter++) {
            // Row 0 is bold and the remaining body rows plain.
            if (counter == 1) {
                boldFont = new Font(boldFont.getName(), Font.PLAIN, boldFont.getSize());
                g.setFont(boldFont);
            }
            int rowStepY = rowHeights[counter] + 1;
            // Footer rows are drawn in bold after a small gap
            if (counter == rowsCount) {
                // This check follows the plain switch, so with a single body row the first footer
                // row, at index 1, still ends up bold.
                boldFont = new Font(boldFont.getName(), Font.BOLD, boldFont.getSize());
                g.setFont(boldFont);
                // The extra 5 pixels move footer text past the double line drawn below the last
                // body row.
                baseline += 5;

            }


            // Draw only visible rows (with regard for his height)

            if (baseline < viewRect.y - rowStepY
                    || baseline > viewRect.y
                    + viewRect.height + rowStepY) {
                // Skipped rows still advance baseline so later rows keep their position; a row is
                // drawn only when its baseline lies within one row step of the visible rectangle.
                baseline += rowStepY;
                continue;
            }
            Vector rowCells;
            if (counter < rowsCount) {
                rowCells = (Vector) rows.elementAt(counter);
            }
            else {
                rowCells = (Vector) footerRows.elementAt(counter - rowsCount);
            }
            xOffset = 0;
            // Same column walk as in getPreferredSize: col advances by colspan and xCounter by one
            // cell.
            for (int xCounter = 0, col = 0; xCounter < rowCells.size() && col < colsCount;
                    col += getColspan((TableCell) rowCells.elementAt(xCounter)), xCounter++) {
                int stepX = 0;
                // stepX is the on-screen width of the cell: each spanned column's width plus 17,
                // that is 16 pixels of padding and one separator pixel.
                for (int i = 0; i < getColspan((TableCell) rowCells.elementAt(xCounter))
                        && col + i < colsCount; i++) {
                    stepX += columnWidths[col + i] + 17;
                }

                // Draw only visible columns (with regard for his width)
                if (xOffset < viewRect.x - stepX
                        || xOffset > viewRect.x
                        + viewRect.width) {
                    // Hidden cells still advance xOffset so later cells in the row stay aligned.
                    xOffset += stepX;
                    continue;
                }

                // Draw cell
                TableCell cell = (TableCell) rowCells.elementAt(xCounter);
                String cellText = cell.getText();
                Color oldColor = g.getColor();
                // The whole cell area below the row's upper line is filled, with the highlight
                // color for the selected row and the window background otherwise, which also
                // erases earlier drawing.
                if (counter == selectedRow) {
                    g.setColor(textHighlight);
                    g.fillRect(xOffset,
                            baseline - textOffset + 1,
                            stepX - 1,
                            rowHeights[counter]
                    );
                }
                else {
                    g.setColor(theme.getWindowBackground());
                    g.fillRect(xOffset,
                            baseline - textOffset + 1,
                            stepX - 1,
                            rowHeights[counter]
                    );
                }

                // A color attribute replaces the remembered color, which is restored before each
                // line so a difrent_color_line tag affects only its own line; td cells get #000000
                // by default, and cells without the attribute keep the color the Graphics held
                // before the background fill.
                String cellColor = (String) cell.getAttribute("color");
                if (cellColor != null) {
                    oldColor = Color.decode(cellColor);
                }
                // Wrapping gets stepX here, which includes padding, but with breakFromMargin false
                // the width does not affect where lines break.
                String[] lines = wrapText(fm, cellText, stepX, true, false);


                // The expand icon is drawn only in the first cell of a group row: closed when the
                // entry's index is 0, opened otherwise, 13 pixels above the baseline, and its
                // rectangle is kept for hit testing in selectCellAt.
                SliderCacheEntry sliderEntry = null;
                if (groupRows != null) {
                    sliderEntry = (SliderCacheEntry) groupRows.get(
                            rowCells);
                }
                if (sliderEntry != null && xCounter == 0) {
                    ImageHolder image = (sliderEntry.index == 0 ? closedIcon : openedIcon);
                    sliderEntry.bounds = new Rectangle(
                            xOffset,
                            baseline - 13,
                            image.getImage().getWidth(null),
                            image.getImage().getHeight(null));
                    g.drawImage(image.getImage(),
                            xOffset,
                            baseline - 13,
                            null);
                }
                // Each wrapped line is drawn one font height below the previous one.
                for (int i = 0; i < lines.length; i++) {
                    g.setColor(oldColor);
                    int align = 0;
                    String curString = lines[i];
                    // The tag runs from its start to the end of the closing tag; it is parsed as
                    // XML to read its color attribute, defaulting to 000000, and a # is prepended
                    // so Color.decode reads it as hex. Only the text after the closing tag is
                    // drawn.
                    int beginTagPosition =
                            curString.indexOf("<difrent_color_line");
                    if (beginTagPosition != -1) {
                        int endTagPosition =
                                curString.indexOf("</difrent_color_line>");
                        String colorTag =
                                curString.substring(beginTagPosition,
                                        endTagPosition
                                        + "</difrent_color_line>".length());
                        curString =
                                curString.substring(endTagPosition
                                        + "</difrent_color_line>".length());
                        XmlElement elem = new XmlElement();
                        elem.parse(colorTag);
                        String color = elem.getAttribute("color", "000000");
                        if (!color.startsWith("#")) {
                            color = "#" + color;
                        }
                        g.setColor(Color.decode(color));
                    }
                    // Alignment is measured inside stepX minus 17. Example: a single column of
                    // width 100 gives stepX 117; a centered 40-pixel line gets align (100 - 40) /
                    // 2 = 30 and is drawn at xOffset + 38 after the 8-pixel left padding. Left
                    // alignment keeps align 0.
                    String cellAlign = (String) cell.getAttribute("align");
                    if (cellAlign != null && cellAlign.equals("CENTER")) {
                        align = (stepX - 17
                                - fm.stringWidth(curString)) / 2;
                    }
                    else if (cellAlign != null && cellAlign.equals("RIGHT")) {
                        align = stepX - 17
                                - fm.stringWidth(curString);
                    }

                    int indent = 0;


                    // Same indent as in getPreferredSize: one icon width for a group row so its
                    // text clears the icon, two for a child row.
                    if (groupRows != null && xCounter == 0) {
                        if (groupRows.get(rowCells) != null) {
                            indent = closedIcon.getImage().getWidth(null);
                        }
                        else if (isChildRow(rowCells)) {
                            indent = 2 * closedIcon.getImage().getWidth(null);
                        }
                    }
                    SwingUtilities2.drawString(
                            this,
                            g,
                            curString,
                            xOffset
                            + align + 8 +
                            indent,
                            baseline + (fm.getHeight() * i));
                }
                xOffset += stepX;
            }

            baseline += rowStepY;
        }
    }


    /**
     * Stores keys of the expanded group rows.
     *
     * @param stateStorage storage that receives the row states
     */
    public void saveItemStates(Hashtable stateStorage) {
        // If table is empty, it cannot have dynamic rows
        if (canSaveState()) {
            // Only expanded groups (index 1) are recorded, keyed by the text of their primary
            // columns; groups without an entry are left as they are on restore.
            Hashtable itemStates = new Hashtable();
            Iterator rowIter = groupRows.keySet().iterator();
            while (rowIter.hasNext()) {
                Vector rowKey = (Vector) rowIter.next();
                SliderCacheEntry sliderCacheEntry = (SliderCacheEntry) groupRows.get(rowKey);
                if (sliderCacheEntry.index == 1) {
                    itemStates.put(rowKey(rowKey),
                            new Integer(sliderCacheEntry.index));
                }
            }

            // The map is stored even when empty, replacing any earlier ITEM_STATES entry.
            stateStorage.put("ITEM_STATES", itemStates);
        }
    }




    /**
     * Expands the group rows stored by {@link #saveItemStates(Hashtable)}.
     *
     * @param stateStorage storage that holds the row states
     */
    public void restoreItemStates(Hashtable stateStorage) {
        // Reads the table produced by saveItemStates: keys are rowKey strings and values the
        // stored index, which is 1.
        Hashtable itemStates = (Hashtable) stateStorage
                .get("ITEM_STATES");
        if (canSaveState() && itemStates != null && !itemStates.isEmpty()) {
            boolean changed = false;
            boolean progress = true;
            // Passes repeat until one changes nothing, since each pass can bring into rows groups
            // nested in the children it just inserted.
            while (progress) {
                progress = false;
                Iterator rowIter = groupRows.keySet().iterator();
                while (rowIter.hasNext()) {
                    Vector rowKey = (Vector) rowIter.next();
                    Integer index = (Integer) itemStates.get(rowKey(rowKey));
                    SliderCacheEntry sliderCacheEntry = (SliderCacheEntry) groupRows.get(rowKey);
                    // Children are inserted right after their group row once that row is in rows,
                    // so a nested group waits for a pass after its parent has been expanded.
                    int insertIndex = rows.indexOf(rowKey);
                    // A group is expanded when it has a saved state, is currently in rows and its
                    // index differs from the saved one; because only expanded states are saved,
                    // this inserts its children directly below it and never removes rows. The
                    // index check also keeps a later pass from inserting the same children twice.
                    if (index != null && insertIndex != -1
                            && sliderCacheEntry.index != index.intValue()) {
                        sliderCacheEntry.index = index;
                        for (int i = 0; i < sliderCacheEntry.items.size(); i++) {
                            rows.add(insertIndex + i + 1, sliderCacheEntry.items.elementAt(i));
                        }
                        changed = true;
                        progress = true;
                    }
                }
            }
            // After any expansion the cached heights are dropped, the selection is cleared because
            // row indexes moved, and this table and its parent are resized to the new preferred
            // size before repainting.
            if (changed) {
                rowHeights = new int[1];
                selectedRow = -1;
                setSize(getPreferredSize());
                getParent().setSize(getParent().getPreferredSize());
                repaint();
            }

        }
        // The entry is removed whether or not anything was restored, so a saved state is applied
        // once.
        stateStorage.remove("ITEM_STATES");
    }





    /**
     * Stores keys of the rows that are currently visible.
     *
     * @param stateStorage storage that receives the visible rows
     */
    public void saveScrollState(Hashtable stateStorage)  {
        // If table is empty, it cannot have dynamic rows
        if (rows != null) {
            // baseline starts where paint puts the first row's baseline: 2 pixels of top border
            // plus the ascent plus 2. Only body rows are checked, and a row counts as visible when
            // its baseline lies strictly inside the visible rectangle.
            Vector visibleRows = new Vector();
            Rectangle viewRect = getVisibleRect();
            FontMetrics fm = getFontMetrics(getFont());
            int baseline = 2
                    + (fm.getAscent() + 2);
            for (int i = 0; i < rows.size(); i++) {
                int rowStepY = rowHeights[i] + 1;
                if (baseline > viewRect.y
                        && baseline < viewRect.y
                        + viewRect.height) {
                    // Rows are stored by rowKey text, so this needs primaryColumns to be set.
                    visibleRows.addElement(rowKey((Vector) rows.get(i)));
                }
                baseline += rowStepY;
            }
            stateStorage.put("SCROLLBAR_STATE",
                    visibleRows);
        }
    }


    /**
     * Scrolls to the first row stored by {@link #saveScrollState(Hashtable)}.
     *
     * @param stateStorage storage that holds the visible rows
     */
    public void restoreScrollState(Hashtable stateStorage)  {
        Vector visibleRows =
                (Vector) stateStorage.get("SCROLLBAR_STATE");
        // Nothing is scrolled when the first row was among the visible ones, since the view was
        // already at the top; otherwise the first row whose key was saved becomes the target.
        if (rows != null && visibleRows != null && !visibleRows.isEmpty()
                && !visibleRows.contains(rowKey((Vector) rows.get(0)))) {
            for (int i = 0; i < rows.size(); i++) {
                String rowKey = rowKey((Vector) rows.get(i));
                int newPosition = -1;
                if (visibleRows.contains(rowKey)) {
                    // The target offset is 20 plus each row's height and separator up to and
                    // including row i. Example: three rows of height 19 with i = 2 give 20 + 60 =
                    // 80; the scrollbar maximum is raised to at least 160 before the value is set
                    // to 80.
                    int baseline = 20;

                    for (int j = 0; j <= i; j++) {
                        baseline += (rowHeights[j] + 1);

                    }
                    if (listener.getVerticalScrollBar().getMaximum() <
                            (baseline << 1)) {
                        listener.getVerticalScrollBar().setMaximum(baseline << 1);
                    }
                    listener.getVerticalScrollBar().setValue(baseline);
                    break;
                }
            }
        }
        // Removed in every case so the saved state is used once.
        stateStorage.remove("SCROLLBAR_STATE");
    }


    /**
     * Handles keyboard events. Arrow keys cause moving of selection
     *
     * @param event keyboard event
     */
    @Override
    protected void processKeyEvent(KeyEvent event) {
        // Key handling needs a selected cell, and only key presses are handled.
        if (selectedCell == null) {
            return;
        }
        switch (event.getID()) {
            case KeyEvent.KEY_PRESSED:
                switch (event.getKeyCode()) {
                    case KeyEvent.VK_LEFT:
                        if (selectedRow != -1 && groupRows != null) {
                            // Left collapses the selected row's group when it is expanded: each
                            // child row is removed from rows by equality, the index goes back to 0
                            // and layout is recomputed. The selection index stays valid because
                            // the group row sits above its children.
                            SliderCacheEntry sliderCacheEntry = (SliderCacheEntry) groupRows.get(rows.get(selectedRow));
                            if (sliderCacheEntry != null
                                    && sliderCacheEntry.index == 1) {
                                for (int j = 0;
                                     j < sliderCacheEntry.items.size();
                                     j++) {
                                    rows.remove(sliderCacheEntry.items.elementAt(j));
                                }

                                sliderCacheEntry.index = 0;
                                // rowHeights is reset so getPreferredSize refills it for the
                                // shorter row list instead of summing leftover entries.
                                rowHeights = new int[1];
                                setSize(getPreferredSize());
                                getParent().setSize(getParent().getPreferredSize());
                                repaint();
                            }
                        }
                        break;
                    case KeyEvent.VK_UP:
                        // Up and Down pass the adjacent row index to the listener, which performs
                        // the selection, and then scroll toward selectedRow.
                        listener.selectCell(this,
                                selectedRow - 1,
                                selectedColumn);
                        scrollToSelected();
                        break;
                    case KeyEvent.VK_RIGHT:
                        // Right expands a collapsed group: its children are inserted in order
                        // right after the selected row, the index becomes 1 and the table is
                        // resized and repainted.
                        if (selectedRow != -1 && groupRows != null) {
                            SliderCacheEntry sliderCacheEntry =
                                    (SliderCacheEntry) groupRows.get(rows.get(selectedRow));

                            if (sliderCacheEntry != null
                                    && sliderCacheEntry.index == 0) {
                                for (int j = 0;
                                     j < sliderCacheEntry.items.size();) {
                                    if (sliderCacheEntry.index == 0) {
                                        rows.add(selectedRow
                                                + j + 1,
                                                sliderCacheEntry.items.elementAt(j));

                                    }
                                    j++;
                                }

                                sliderCacheEntry.index = 1;
                                rowHeights = new int[1];
                                setSize(getPreferredSize());
                                getParent().setSize(getParent().getPreferredSize());
                                repaint();
                            }
                        }
                        break;
                    case KeyEvent.VK_DOWN:
                        listener.selectCell(this,
                                selectedRow + 1,
                                selectedColumn);
                        scrollToSelected();
                        break;
                }
        }
    }

    /**
     * Extracts properties and cells from internal tables-specific elements.
     *
     * @param fragment XML tree produced by parser
     */
    @Override
    protected void parseTable(XmlElement fragment) {
        // The attribute names resizeble and visable are read as spelled; resizing is off unless
        // the attribute is 1.
        resizable = "1".equals(fragment.getAttribute("resizeble", "0"));
        Enumeration elems = fragment.getChildren();
        while (elems.hasMoreElements()) {
            XmlElement elem = (XmlElement) elems.nextElement();
            // The caption text is converted with toHtml, and its align attribute falls back to the
            // caption text itself when missing.
            if (elem.getTagName().equals("caption")) {
                caption = FormScrollPane.toHtml(elem.getText());
                captionAlign = elem.getAttribute("align", elem.getText());
            }
            else if (elem.getTagName().equals("tr")) {
                // Body rows go through addRow; nested tr elements inside them become hidden child
                // rows in parseRowCells, not separate body rows.
                addRow(parseRowCells(elem));
            }
            else if (elem.getTagName().equals("tr_head")) {
                headerVisible = "1".equals(elem.getAttribute("visable", "1"));
                addHeaderRow(parseHeaderCells(elem));
            }
            else if (elem.getTagName().equals("under_table")) {
                // Each child of under_table becomes one footer row; the footer vector is created
                // on first use, so paint and getPreferredSize test it for null.
                if (footerRows == null) {
                    footerRows = new Vector();
                }
                Enumeration uTableCells = elem.getChildren();
                while (uTableCells.hasMoreElements()) {
                    XmlElement uTableCell =
                            (XmlElement) uTableCells.nextElement();
                    footerRows.add(parseRowCells(uTableCell));
                }
            }
            else if (elem.getTagName().equals("menu")) {
                popupMenu = buildPopupMenu(elem);
            }
        }
    }

    @Override
    protected Vector parseRowCells(XmlElement fragment) {
        // A row-level id and type override the per-cell values for every td cell in the row.
        String rowId = fragment.getAttribute("id", null);
        String rowType = fragment.getAttribute("type", null);
        Vector row = new Vector();
        SliderCacheEntry sliderCacheEntry = null;
        Enumeration elems = fragment.getChildren();
        while (elems.hasMoreElements()) {
            XmlElement elem = (XmlElement) elems.nextElement();
            // th cells carry a marker background, an empty flag for blank text and CENTER
            // alignment unless another is given.
            if (elem.getTagName().equals("th")) {
                TableCell cell = new TableCell(elem.getText());
                cell.setText(elem.getText());
                cell.setAttribute("backgroundColor", "q");
                if (elem.getText().trim().length() == 0) {
                    cell.setAttribute("empty", "");
                }
                cell.setAttribute("align", elem.getAttribute("align",
                        "CENTER"));
                String tooltip = elem.getAttributeValue("tooltip");
                if (tooltip != null) {
                    cell.setAttribute("tooltip", tooltip);
                }
                // A th marked primary appends its position in the row, which is row.size() before
                // the cell is added, to primaryColumns; the array grows by one for each such cell
                // across all parsed rows. Example: primary cells at positions 0 and 2 give {0, 2},
                // and rowKey then joins the texts of those columns.
                if ("true".equals(elem.getAttribute("primary", "false"))) {
                    int[] newPrimaryColumns = new int[primaryColumns == null ?
                            1 : primaryColumns.length + 1];
                    if (primaryColumns != null) {
                        System.arraycopy(primaryColumns,
                                0,
                                newPrimaryColumns,
                                0,
                                primaryColumns.length);
                    }
                    newPrimaryColumns[newPrimaryColumns.length - 1] =
                            row.size();
                    primaryColumns = newPrimaryColumns;
                }
                row.addElement(cell);
            }
            else if (elem.getTagName().equals("td")) {
                TableCell cell = new TableCell(elem.getText());
                cell.setText(elem.getText());
                cell.setAttribute("align", elem.getAttribute("align",
                        "CENTER"));
                cell.setAttribute("colspan", elem.getAttribute("colspan", "1"));
                // The id falls back from the row id to the cell id to the cell text.
                cell.setAttribute("id",
                        (rowId != null ? rowId : elem.getAttribute("id",
                                elem.getText())));
                cell.setAttribute("color", elem.getAttribute("color",
                        "#000000"));
                cell.setAttribute("type",
                        (rowType != null ? rowType : ""));
                String tooltip = elem.getAttributeValue("tooltip");
                if (tooltip != null) {
                    cell.setAttribute("tooltip", tooltip);
                }
                row.addElement(cell);
            }
            else if (elem.getTagName().equals("tr")) {
                // A nested tr makes this row a group: the row Vector itself becomes the groupRows
                // key, one entry is created on the first nested tr, and each nested row is parsed
                // recursively, so children may be groups too. Child rows are kept only in the
                // entry's items and reach rows when the group is expanded.
                if (groupRows == null) {
                    groupRows = new HashMap();
                }
                if (sliderCacheEntry == null) {
                    sliderCacheEntry = new SliderCacheEntry(this);
                    groupRows.put(row, sliderCacheEntry);
                }
                sliderCacheEntry.items.add(parseRowCells(elem));
            }
        }
        return row;
    }

    /**
     * Selects cell that contains specified point (if any).
     *
     * @param pt coordinates
     */
    @Override
    protected void selectCellAt(Point pt) {
        // A click on a painted expand icon toggles that group and returns without changing the
        // cell selection; only icons drawn in the last paint have bounds.
        if (groupRows != null) {
            Iterator rowIter = groupRows.keySet().iterator();
            while (rowIter.hasNext()) {
                Vector rowKey = (Vector) rowIter.next();
                SliderCacheEntry sliderCacheEntry = (SliderCacheEntry) groupRows.get(rowKey);
                Rectangle slider = sliderCacheEntry.bounds;
                if (slider != null && slider.contains(pt)) {
                    // Expanding inserts the children after the group row's current index;
                    // collapsing removes each child by equality. The index is flipped after the
                    // loop, so the whole loop sees the old state.
                    int index = rows.indexOf(rowKey);
                    for (int j = 0;
                         j < sliderCacheEntry.items.size();
                         j++) {
                        if (sliderCacheEntry.index == 0) {
                            rows.add(index + j + 1,
                                    sliderCacheEntry.items.elementAt(j));
                        }
                        else {
                            rows.remove(sliderCacheEntry.items.elementAt(j));
                        }
                    }

                    rowHeights = new int[1];

                    if (sliderCacheEntry.index == 0) {
                        sliderCacheEntry.index = 1;
                    }
                    else {
                        sliderCacheEntry.index = 0;
                    }
                    // Selection is cleared because row indexes have shifted, then the table and
                    // its parent are resized before repainting.
                    selectedRow = -1;
                    setSize(getPreferredSize());
                    getParent().setSize(getParent().getPreferredSize());
                    repaint();
                    return;
                }
            }
        }
        // Otherwise the point is mapped to a cell; a point on a separator line gives row or column
        // -1, and only a real row is scrolled to and reported to the listener.
        Point coords = locateCell(pt);
        if (coords != null) {
            selectedRow = coords.y;
            selectedColumn = coords.x;
            if (selectedRow != -1) {
                scrollToSelected();
                listener.selectCell(this, selectedRow, selectedColumn);
            }
        }

    }


    /**
     * Determines if specified point is within some cell.
     *
     * @param pt coordinates to test
     * @return point whose x is the column and y is the row of the cell that
     *         contains this point (-1 where the point is on a border line),
     *         or null if the specified point is out of table bounds.
     */
    final Point locateCell(Point pt) {
        int row = -1, cell = -1;
        // Points above or below the component return null.
        if (pt.y < 0 || pt.y > getSize().height) {
            return null;
        }
        int lineOffset = 0;
        // Rows are found by accumulating heights, each followed by a one-pixel separator that maps
        // to -1. Example: heights 20 and 20 give row 0 for y 0 to 20, -1 for y 21 and row 1 for y
        // 22 to 41.
        for (int i = 0; i < rowHeights.length; i++) {
            lineOffset += rowHeights[i];
            if (pt.y <= lineOffset) {
                row = i;
                break;
            }
            else if (pt.y == ++lineOffset) {
                row = -1;
                break;
            }
        }
        // Points outside the width and rows past the body, such as footer rows, return null; a y
        // below every row leaves row at -1.
        if (pt.x < 0 || pt.x > getSize().width || row > rows.size() - 1) {
            return null;
        }
        int textOffset = 0;
        // Columns are found the same way with 16 pixels of padding per column. Example: a first
        // column of width 50 covers x 0 to 66, and x 67 is the separator and gives -1.
        for (int i = 0; i < columnWidths.length; i++) {
            textOffset += (columnWidths[i] + 16);
            if (pt.x <= textOffset) {
                cell = i;
                break;
            }
            else if (pt.x == ++textOffset) {
                cell = -1;
                break;
            }
        }
        return new Point(cell, row);
    }


    /**
     * Scrolls table when row is selected.
     */
    private void scrollToSelected() {
        // scrollMax is the scrollbar maximum minus the table height, and scrollPosition is the
        // selected row's bottom offset shifted by it; comparing it with the current value and the
        // viewport height decides the direction.
        int scrollMax = listener.getVerticalScrollBar().getMaximum()
                - getHeight();
        int startScroll = listener.getVerticalScrollBar().getValue();
        int maxScroll = listener.getHeight();
        scrollPosition = selectedRowOffset()
                + scrollMax
                - 2;
        // When the row lies below the viewport, the view jumps straight to scrollPosition if the
        // row is more than one row height past the bottom, otherwise it steps down by the row
        // height plus its separator.
        if (startScroll + maxScroll < scrollPosition) {
            listener.getVerticalScrollBar().setValue(
                    startScroll + maxScroll < (scrollPosition
                        - rowHeights[selectedRow]) ?
                    scrollPosition :
                    startScroll + rowHeights[selectedRow]
                    + 1);
        }
        else if (startScroll > scrollPosition - scrollMax) {
            // When the row lies above, the view jumps to scrollPosition - scrollMax if more than
            // one row height away, otherwise it steps up by one row height plus separator.
            listener.getVerticalScrollBar().setValue(startScroll
                    > scrollPosition - scrollMax + rowHeights[selectedRow] ?
                    scrollPosition - scrollMax :
                    startScroll - rowHeights[selectedRow]
                    - 1);
        }
    }

    /**
     * Returns the bottom edge of the selected row, the sum of height plus one separator pixel for
     * rows 0 through selectedRow, and also stores it in scrollPosition; selectedRow must be a
     * valid index into rowHeights.
     */
    private int selectedRowOffset() {
        scrollPosition = 0;
        for (int i = 0; i <= selectedRow; i++) {
            scrollPosition += rowHeights[i] + 1;
        }
        return scrollPosition;
    }




    /**
     * Tests whether the row is a child row of some group row.
     *
     * @param vector cells of the row
     * @return boolean
     */
    private boolean isChildRow(Vector vector) {
        // The row must be in rows past the first position; then every group's item list is
        // searched for it.
        if (rows.indexOf(vector) > 0) {
            Iterator rowIter = groupRows.keySet().iterator();
            while (rowIter.hasNext()) {
                Vector rowKey = (Vector) rowIter.next();
                SliderCacheEntry sliderCacheEntry = (SliderCacheEntry) groupRows.get(rowKey);
                if (sliderCacheEntry.items.contains(vector)) {
                    return true;

                }
            }
        }

        return false;
    }


    /**
     * Saving and restoring need group rows to key, rows to search and primary columns to build
     * keys from.
     */
    private boolean canSaveState() {
        return groupRows != null && rows != null && primaryColumns != null;
    }


    /**
     * Joins the texts of the primary columns with no separator, so primaryColumns must be set and
     * each of its indexes must exist in the row. Example: texts A and 12 give A12.
     */
    private String rowKey(Vector row) {
        StringBuffer rowId = new StringBuffer("");
        for (int j = 0; j < primaryColumns.length; j++) {
            rowId.append(((TableCell) row.get(primaryColumns[j])).getText());
        }
        return rowId.toString();
    }

    private String[] wrapText(FontMetrics font,
                              String text,
                              int maxWidth,
                              boolean breakOnSpaces,
                              boolean breakFromMargin) {
        // In this mode the text is split on single spaces, which are dropped, so runs of spaces
        // collapse; <p> and <br/> count only as separate tokens and end the current line, even an
        // empty one.
        if (breakOnSpaces) {
            String curString = new String();
            Vector results = new Vector();
            StringTokenizer tokenizer = new StringTokenizer(text, " ", true);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (" ".equals(token)) {
                    continue;
                }
                if ("<p>".equals(token) || "<br/>".equals(token)) {
                    results.addElement(curString);
                    curString = new String();
                    continue;
                }
                // A width break happens only when breakFromMargin is true and the line already has
                // text, so a single long word is never split.
                if (font.stringWidth(curString + token) > (maxWidth - 2)
                        && curString.length() > 0 && breakFromMargin) {
                    results.addElement(curString);
                    curString = new String();
                }
                curString += (curString.length() > 0 ? " " : "") + token;
            }
            // A trailing empty line is not added; empty text yields no lines at all, so callers
            // measure and draw nothing for it.
            if (curString.length() > 0) {
                results.addElement(curString);
            }
            String[] wraped = new String[results.size()];
            results.copyInto(wraped);
            return wraped;
        }
        // The other mode returns one line: the text unchanged when it fits within maxWidth - 4,
        // otherwise cut one character at a time until it plus ... fits, then with ... appended;
        // empty text is returned as it is, and text that shrinks to nothing returns the original.
        String newText = text;
        String[] wraped = new String[1];
        wraped[0] = newText;
        if (newText.length() == 0) {
            return wraped;
        }
        try {
            if (font.stringWidth(newText) > (maxWidth - 4)) {
                while (font.stringWidth(newText + "...") > (maxWidth - 4)) {
                    if (newText.length() == 0) {
                        return wraped;
                    }
                    newText = newText.substring(
                            0,
                            newText.length() - 1);
                }
                newText += "...";
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        wraped[0] = newText;
        return wraped;
    }


}
