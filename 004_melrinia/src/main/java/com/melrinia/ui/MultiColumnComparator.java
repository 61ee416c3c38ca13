/*
 * Comparator that unwraps TableCell values and, for two cells, sorts by an ordered list of
 * property keys. Each key has its own descending flag, and the first non-zero result decides.
 * Non-cell objects go to the MixedTypeCollator comparison.
 */
package com.melrinia.ui;

import java.util.Locale;

public class MultiColumnComparator extends MixedTypeCollator
{
	private String[] indices = new String[0];
	private boolean[] indicesDescending = new boolean[0];

	public MultiColumnComparator()
	{
		super();
	}

	public MultiColumnComparator( final Locale locale )
	{
		super(locale);
	}

	public String[] getIndices()
	{
		return indices;
	}

	public boolean[] getIndicesDescending()
	{
		return indicesDescending;
	}

	/**
	 * A null array becomes empty, and the two arrays must match in length. The arrays passed in
	 * are stored as they are, so later changes to them alter the sort order.
	 */
	public void setIndices(String[] indices, boolean[] indicesDescending)
	{
		if(indices==null){
			indices = new String[0];
		}
		if(indicesDescending==null){
			indicesDescending = new boolean[0];
		}
		if(indices.length!=indicesDescending.length)
			throw new IllegalArgumentException("indices and indicesDescending must be same length");
		this.indices = indices;
		this.indicesDescending = indicesDescending;
	}

	////////////////////////////////////////////////////////////////////////
	// Methods overridden from LocaleComparator

	/**
	 * Сравнить два объекта
	 * 
	 * @param a
	 *            Object
	 * @param b
	 *            Object
	 * @return результат сравнения; две ячейки TableCell сравниваются по
	 *         заданным столбцам
	 */
	public int compare( final Object a, final Object b )
	{
		// A single null is ordered before the other value, and that result passes through adjust
		// like the other one-sided cases.
		if(a==null && b==null)
			return 0;
		if(a==null)
			return adjust(-1);
		if(b==null)
			return adjust(1);

		if(a instanceof TableCell){
			if(b instanceof TableCell){
				return compareByIndices((TableCell)a, (TableCell)b);
			} else {
				return compare(((TableCell)a).getValue(), b);
			}
		} else {
			if(b instanceof TableCell){
				return compare(a, ((TableCell)b).getValue());
			} else {
				return super.compare(a, b);
			}
		}
	}

	int compareByIndices( final TableCell a, final TableCell b )
	{
		// With no sort keys, two cells compare by their values alone.
		if(indices.length==0){
			return compare(a.getValue(), b.getValue());
		} else {
			// The inherited reversed flag is switched for each key and put back right after the
			// comparison. For example, with keys {"name","size"} and flags {false,true}, equal
			// names lead to sizes compared in descending order. Null or empty keys are skipped.
			final boolean savedDescending = reversed;

			for(int i=0;i<indices.length;i++){
				if(indices[i]==null || indices[i].length()==0)
					continue;
				reversed = indicesDescending[i];
				final int r = compare(a.getProperty(indices[i]), b.getProperty(indices[i]));
				reversed = savedDescending;
				if(r==0)
					continue;
				return r;
			}

			return 0;
		}
	}
}
