/*
 * Describes copying a block of spreadsheet cells several times side by side. Cell points, single
 * references and ranges inside the block are expanded or shifted by multiples of block.Il1lI();
 * anything outside is passed through unchanged. The sheet check compares the block's sheet name
 * case-insensitively with the reference's own sheet, or with the given sheet when the reference
 * names none.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.List;

import net.sf.jxls.tag.l1l1Ill1;
import net.sf.jxls.tag.lI1I1l1;

import org.apache.poi.hssf.util.CellReference;

public class DuplicateTransformation extends TransformationBase {
	int sequenceIndex;
	int currentRowIndex;
	int duplicateNumber;
	/**
	 * transformRange reuses this list: each call clears it, refills it and returns it, so an
	 * earlier result changes on the next call.
	 */
	List duplicates = new ArrayList();

	public DuplicateTransformation(lI1I1l1 block, int duplicateNumber) {
		super(block);
		this.duplicateNumber = duplicateNumber;
	}

	@Override
	public lI1I1l1 getRangeRef() {
		return null;
	}

	/**
	 * Returns the point plus duplicateNumber copies, each shifted by (0, block.Il1lI()) from the
	 * one before; a point outside the block gives a one-element list.
	 */
	@Override
	public List duplicate(l1l1Ill1 point) {
		ArrayList cells;
		if (this.block.I1llIlll(point)) {
			cells = new ArrayList();
			l1l1Ill1 shifted = point;
			cells.add(point);

			for (int i = 0; i < this.duplicateNumber; ++i) {
				shifted = shifted.I1llIlll(0, this.block.Il1lI());
				cells.add(shifted);
			}
		} else {
			cells = new ArrayList();
			cells.add(point);
		}

		return cells;
	}

	@Override
	public String shiftReference(String sheetName, String cellRef, int duplicateBlock) {
		CellReference reference = new CellReference(cellRef);
		int row = reference.getRow();
		short col = reference.getCol();
		String refSheetName = reference.getSheetName();
		String result = cellRef;
		if ((this.block.I1llIlll_7().I1llIlll().equalsIgnoreCase(refSheetName) || refSheetName == null && this.block
				.I1llIlll_7().I1llIlll().equalsIgnoreCase(sheetName))
				&& this.block.I1llIlll(row, col) && this.duplicateNumber >= 1
				&& this.duplicateNumber >= duplicateBlock) {
			// Example: with block.Il1lI() at 3, duplicateBlock 2 and cellRef C5, column 2 moves to
			// 8, so the result is I5; the row is unchanged.
			result = this.formatReference(row, (short) (col + this.block.Il1lI() * duplicateBlock), refSheetName);
		}

		return result;
	}

	@Override
	public List transformRange(String sheetName, CellRange range) {
		String refSheetName = range.getSheetName();
		this.duplicates.clear();
		if ((this.block.I1llIlll_7().I1llIlll().equalsIgnoreCase(refSheetName) || refSheetName == null && this.block
				.I1llIlll_7().I1llIlll().equalsIgnoreCase(sheetName))
				&& this.block.I1llIlll(range.getRow(), range.getCol())) {
			// currentRowIndex holds a column here: the range's first column, then advanced by
			// block.Il1lI() for each duplicate.
			this.currentRowIndex = range.getCol();
			this.duplicates.add(this.formatReference(range.getRow(), this.currentRowIndex, refSheetName));

			for (int i = 0; i < this.duplicateNumber; ++i) {
				this.currentRowIndex += this.block.Il1lI();
				this.duplicates.add(this.formatReference(range.getRow(), this.currentRowIndex, refSheetName));
			}
		}

		return this.duplicates;
	}

	public String formatReference(int row, int col, String sheetName) {
		CellReference reference = new CellReference(row, col);
		return sheetName != null ? sheetName + "!" + reference.formatAsString() : reference.formatAsString();
	}

	@Override
	public boolean equals(Object other) {
		if (other != null && other instanceof DuplicateTransformation) {
			DuplicateTransformation transformation = (DuplicateTransformation) other;
			return super.equals(other) && transformation.duplicateNumber == this.duplicateNumber;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return 29 * super.hashCode() + this.duplicateNumber;
	}

	@Override
	public String toString() {
		return "DuplicateTransformation: {" + super.toString() + ", duplicateNumber=" + this.duplicateNumber + "}";
	}
}
