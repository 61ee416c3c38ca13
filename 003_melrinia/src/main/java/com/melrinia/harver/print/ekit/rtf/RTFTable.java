/*
 * Collects rows of cells as the parser reports them, lays out column widths over the available
 * width through TableLayout, and writes the RTF rows. Each row gets \trowd with the cell gap, then
 * border and right-edge definitions for every column, then its cells' contents, then \row.
 */
package com.melrinia.harver.print.ekit.rtf;

import com.melrinia.util.ListSelectionListener2;
import com.melrinia.util.TableLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unchecked")
public class RTFTable extends RTFElement implements ListSelectionListener2 {
    private List rows = new ArrayList();
    private int columns;
    private TableLayout grid = new TableLayout(rows);
    private int scalePercent;

    public RTFTable(RTFPrintEngine engine) {
        super(engine);
    }

    /**
     * Each call adds one row. The column count becomes the longest row seen so far and is passed
     * on to the grid.
     */
    public void setItems(List tableCells) {
        rows.add(tableCells);
        if (tableCells.size() > this.columns) {
            this.columns = tableCells.size();
            grid.setColumnCount(columns);
        }
    }

    public void setSelection(int scalePercent) {
        this.scalePercent = scalePercent;
    }

    /**
     * A positive percent narrows the width: 9000 at 50 percent becomes 4500. setSelection must run
     * before this for the percent to apply.
     */
    public void setAvailableWidth(int availableWidth) {
        if (scalePercent > 0)
            availableWidth = availableWidth * scalePercent / 100;
        super.setAvailableWidth(availableWidth);
    }

    public void layout() {
        grid.layoutColumns(0, availableWidth);
    }

    public void write() {
        StringBuilder output = engine.getOutput();

        // Get grid layout
        int[] columnSizes = grid.getColumnOffsets();

        // Process body
        for (Iterator rowIter = rows.iterator(); rowIter.hasNext();) {
            // Row header
            output.append("\n\\trowd\\trgaph").append(RTFTableCell.CELL_PADDING).append('\n');
            int cellPos = 0;

            // Output cell geometry
            for (int col = 0; col < columns; col++) {
                // Each column gets single-line borders 15 twips wide on all four sides.
                output.append("\\clbrdrt\\brdrs\\brdrw15");
                output.append("\\clbrdrl\\brdrs\\brdrw15");
                output.append("\\clbrdrb\\brdrs\\brdrw15");
                output.append("\\clbrdrr\\brdrs\\brdrw15");
                // Sums column widths into right edges, so offsets {0, 3000, 7000} give \cellx3000
                // then \cellx7000. columnSizes must hold columns + 1 entries.
                cellPos += columnSizes[col + 1] - columnSizes[col];
                output.append("\\cellx").append(cellPos).append('\n');
            }

            // Output cells contents
            List row = (List)rowIter.next();
            for (Iterator cellIter = row.iterator(); cellIter.hasNext();) {
                RTFTableCell cell = (RTFTableCell)cellIter.next();
                cell.write();
            }
            output.append("\\row\n ");
        }
    }

    public int measureWidth() {
        return grid.getTotalWidth();
    }
}
