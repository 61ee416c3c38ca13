/*
 * Orders budget items by the rank that the ranks map gives to each item's content[14], highest
 * rank first, and falls back to the items' own compareTo when ranks are equal.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.BudgetItemInfo;

import java.util.Comparator;
import java.util.Map;

class BudgetItemComparator2 implements Comparator {
	final Map ranks;
	final BudgetReportLoader owner;

	BudgetItemComparator2(BudgetReportLoader owner, Map ranks) {
		this.owner = owner;
		this.ranks = ranks;
	}

	public int compareByKey(BudgetItemInfo c1, BudgetItemInfo c2) {		
		// c2 is compared against c1, which reverses the order: ranks 5 and 3 put the item ranked 5
		// first.
		int r = ((Long)ranks.get(c2.content[14])).compareTo((Long)ranks.get(c1.content[14]));	
		if (r == 0) {
			r = c1.compareTo(c2);
		}
		return r;
	}

	public int compare(Object o1, Object o2) {
		return compareByKey((BudgetItemInfo) o1, (BudgetItemInfo) o2);
	}
}
