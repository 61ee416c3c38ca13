/*
 * A transformation that moves cell references and named ranges by a fixed row and column offset
 * when checks against bounds say they are affected. transformCells returns either the shifted cell
 * or the original one. transformName returns either a rewritten reference or an empty list. Both
 * reuse one result list per instance, cleared on every call, so callers must read or copy it
 * before the next call.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.List;

import net.sf.jxls.tag.lI1I1l1;

import org.apache.poi.hssf.util.l1l1Ill1;

public class ShiftTransformation extends TransformationBase {

    int rowShift;

    int colShift;

    int targetRow;
    int targetCol;

    private l1l1Ill1 targetRef;
    /**
     * Reused across calls; a caller still holding an earlier result sees it replaced.
     */
    private List nameResults = new ArrayList();
    private List refResults = new ArrayList();

    public ShiftTransformation(lI1I1l1 sheetFilter, int row, int col) {
        super(sheetFilter);
        this.rowShift = row;
        this.colShift = col;
    }

    @Override
    public lI1I1l1 getSheetFilter() {
        // Returns null regardless of the filter given to the constructor.
        return null;
    }


    @Override
    public List transformCells(net.sf.jxls.tag.l1l1Ill1 cell) {
        refResults.clear();
        // The second check counts only with a nonzero rowShift and the third only with a nonzero
        // colShift.
        if (bounds.I1llIlll(cell)
                || (bounds.lI1I11lII(cell) && rowShift != 0)
                || (bounds.lI1I1l1(cell) && colShift != 0)) {
            net.sf.jxls.tag.l1l1Ill1 tr = cell.I1llIlll(rowShift, colShift);
            refResults.add(tr);
        } else {
            refResults.add(cell);
        }
        return refResults;
    }

    @Override
    public List transformName(String name, CellRange range) {
        nameResults.clear();

        String origSheet = range.getSheetName();

        // Only ranges on the sheet named by bounds qualify; a range without a sheet name is
        // matched by comparing the name itself against that sheet.
        if ((bounds.I1llIlll_7().I1llIlll().equalsIgnoreCase(origSheet) || range.getSheetName() == null && bounds.I1llIlll_7().I1llIlll().equalsIgnoreCase(name))
                && (bounds.I1llIlll(range.getRow(), range.getCol())
                || bounds.lI1I11lII_2() < range.getRow() && rowShift != 0
                || bounds.lI1I11lII() < range.getCol() && colShift != 0)) {

            targetRow = range.getRow() + rowShift;
            targetCol = range.getCol() + colShift;

            // Columns are clamped at zero: column 2 shifted by -5 becomes 0.
            if (targetCol < 0) {
                targetCol = 0;
            }

            targetRef = new l1l1Ill1(targetRow, targetCol);
            // Keeps the sheet prefix only when the source range had one.
            if (range.getSheetName() != null) {
                nameResults.add(range.getSheetName() + "!" + targetRef.lI1I11lII_3());
            } else {
                nameResults.add(targetRef.lI1I11lII_3());
            }
        }
        return nameResults;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ShiftTransformation)) return false;

        ShiftTransformation sto = (ShiftTransformation) o;
        return super.equals(o) && rowShift == sto.rowShift && colShift == sto.colShift;
    }

    @Override
    public int hashCode() {
        // Mixes in both shifts so that objects equal under equals hash alike.
        int result = super.hashCode();
        result = 29 * result + rowShift;
        result = 29 * result + colShift;
        return result;
    }

    @Override
    public String toString() {
        return "ShiftTransformation: {" + super.toString() +
                ", shift=(" + rowShift + ", " + colShift + ")}";
    }
}
