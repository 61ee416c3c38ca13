/*
 * Places the columns of a grid of LayoutCell2 rows across a horizontal span. Each column's
 * preferred width is the largest preferred width among its cells, and their sum is the total; both
 * are computed once and cached, so setColumnCount must be called first and later changes to the
 * rows are not picked up. layoutColumns then fills columnOffsets with columnCount + 1 boundaries
 * and gives each cell its offset and width.
 */
package com.melrinia.util;

import java.util.List;

public class TableLayout {

    private List rows;
    private int columnCount;
    private Integer totalWidth;
    private int[] preferredWidths;
    private int[] columnOffsets;

    public TableLayout(List rows) {
        this.rows = rows;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int[] getColumnOffsets() {
        return this.columnOffsets;
    }

    public int[] getPreferredWidths() {
        return this.preferredWidths;
    }

    public void layoutColumns(int x, int width) {
        this.getTotalWidth();
        if (this.columnOffsets == null)
            this.columnOffsets = new int[this.columnCount + 1];
        // Extra space is dealt out column by column as remaining growth over remaining columns,
        // e.g. 10 spare over 3 columns gives 3, 3 and 4, with no pixel lost.
        int totalGrowth = width - this.totalWidth;
        if (totalGrowth > 0) {
            int offset = x;
            this.columnOffsets[0] = x;
            for (int i = 0; i < this.columnCount; ++i) {
                int growth = totalGrowth / (this.columnCount - i);
                offset += growth + this.preferredWidths[i];
                this.columnOffsets[i + 1] = offset;
                totalGrowth -= growth;
            }

        } else {
            // When width does not exceed the total, preferred boundaries are scaled by width/total
            // in long arithmetic: preferred widths 50 and 150 squeezed into 100 give x, x+25 and
            // x+100.
            this.columnOffsets[0] = 0;
            for (int i = 0; i < this.columnCount; ++i) {
                this.columnOffsets[i + 1] = this.columnOffsets[i]
                        + this.preferredWidths[i];
            }

            for (int i = 0; i <= this.columnCount; ++i) {
                this.columnOffsets[i] = x + (int) ((long) this.columnOffsets[i]
                        * (long) width / (long) this.totalWidth);
            }

        }
        for (int i = 0; i < this.rows.size(); ++i) {
            List row = (List) this.rows.get(i);
            for (int j = 0; j < row.size(); ++j) {
                LayoutCell2 cell = (LayoutCell2) row.get(j);
                // Cell j of every row takes column j's span.
                cell.setOffset(this.columnOffsets[j]);
                cell.setWidth(this.columnOffsets[j + 1] - this.columnOffsets[j]);
                cell.applyBounds();
            }

        }

    }

    public int getTotalWidth() {
        if (this.totalWidth == null) {
            this.computePreferredWidths();
            this.totalWidth = 0;
            for (int i = 0; i < this.columnCount; ++i) {
                this.totalWidth = this.totalWidth.intValue() + this.preferredWidths[i];
            }

        }
        return this.totalWidth.intValue();
    }

    private void computePreferredWidths() {
        if (this.preferredWidths == null) {
            this.preferredWidths = new int[this.columnCount];
            for (int i = 0; i < this.rows.size(); ++i) {
                List row = (List) this.rows.get(i);
                for (int j = 0; j < row.size(); ++j) {
                    int width = ((LayoutCell2) row.get(j)).getPreferredWidth();
                    if (width > this.preferredWidths[j])
                        this.preferredWidths[j] = width;
                }

            }

        }
    }
}
