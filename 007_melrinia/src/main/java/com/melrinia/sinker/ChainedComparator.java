/*
 * Compares two EncodedText records with each FieldComparator of the list in turn; the first
 * non-zero result decides, and records that tie on every comparator, or meet an empty list,
 * compare as equal.
 */
package com.melrinia.sinker;

import com.melrinia.ui.EncodedText;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class ChainedComparator implements Comparator
{
	final List comparators;
	final SmsReportLoader owner;

	ChainedComparator(SmsReportLoader owner, List comparators)
    {
		this.owner = owner;
		this.comparators = comparators;
    }

	public int compare(Object o1, Object o2)
    {
		EncodedText rec1 = (EncodedText) o1;
		EncodedText rec2 = (EncodedText) o2;
		for (Iterator it = comparators.iterator(); it.hasNext();)
        {
			FieldComparator comparator = (FieldComparator) it.next();
			int result = comparator.compareRecords(rec1, rec2);
			if (result != 0)
            {
				return result;
            }
        }

		return 0;
    }
}
