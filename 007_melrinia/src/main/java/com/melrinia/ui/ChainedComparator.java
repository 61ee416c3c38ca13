package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;
import java.util.List;

/**
 * Tries each comparator in list order and returns the first non-zero result; equal only if every
 * comparator returns zero.
 */
final class ChainedComparator implements Comparator{
	final List comparators;
	
	/**
	 * Constructs a ChainedComparator instance to use
	 * the comparators in the List
	 * @param list the list of comparators to use.  All comparators in
	 * the list must extend Comparator and implement a compare()
	 * method that will return a compare result that is &lt; 0,
	 * &gt; 0 or == 0.
	 */
	ChainedComparator(List list) {
		// The list is kept as passed, so later changes by the caller affect the ordering.
		this.comparators = list;
	} 

	public int compareOperations(AccountOperation o1, AccountOperation o2) {
		for (Comparator comp : (List<Comparator>)comparators) {
            int retval = comp.compare(o1, o2);
            if (retval != 0)
                return retval;
		}

        return 0;
    }

    public int compare(Object o1, Object o2) {
        // Casts both arguments, so sorting anything other than AccountOperation throws
        // ClassCastException.
        return compareOperations((AccountOperation)o1, (AccountOperation)o2);
	}

}
