/*
 * Orders budget items by the Long stored in sortValues under each item's content[14], largest
 * first, and falls back to the items' own compareTo on equal values.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.BudgetItemInfo;

import java.util.Comparator;
import java.util.Map;

class BudgetItemComparator implements Comparator
{
	final Map sortValues;
	final CashFlowReportLoader owner;

	BudgetItemComparator(CashFlowReportLoader owner, Map sortValues)
    {
		this.owner = owner;
		this.sortValues = sortValues;
    }

	public int compareByValue(BudgetItemInfo v1, BudgetItemInfo v2)
    {
		// The lookups are swapped, v2 into value1, giving descending order; e.g. values 5 and 9
		// put the item with 9 first.
		Long value1 = (Long) sortValues.get(v2.content[14]);
		Long value2 = (Long) sortValues.get(v1.content[14]);

		int result = value1.compareTo(value2);
		if (result == 0)
        {
			return v1.compareTo(v2);
        }

		return result;
    }

	public int compare(Object o1, Object o2)
    {
		return compareByValue((BudgetItemInfo) o1, (BudgetItemInfo) o2);
    }
}
