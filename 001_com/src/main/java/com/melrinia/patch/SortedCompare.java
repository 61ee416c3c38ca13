/*
 * Walks two sorted sets in step, like a merge, and reports each entry to a CompareActualizer as
 * present only in the first set, only in the second, or in both. The actualizer's firstName and
 * secondName give each entry's name, and names are ordered with String.compareTo. Callers fill
 * firstSet() and secondSet(), may set an ignore prefix, then call compare.
 */
package com.melrinia.patch;

import com.melrinia.patch.util.Comparator;
import com.melrinia.patch.util.DefaultComparator;
import com.melrinia.patch.util.EnumIterator;
import com.melrinia.patch.util.SortedSet;

/**
 * This class allows to compare two sorted lists efficiently
 */
public class SortedCompare
{
    /* first sorted list */
    private SortedSet firstSet;

    /* second sorted list */
    private SortedSet secondSet;

    /* prefix for entries to ignore */
    private String ignorePrefix;

    /**
     * Constructor
     */
    public SortedCompare()
    {
        this(new DefaultComparator(), new DefaultComparator());
    }

    /**
     * Constructor
     */
    public SortedCompare(Comparator firstComparator, Comparator secondComparator)
    {
        // Each set keeps its own comparator, but compare orders by name strings, so matches pair
        // up only if both sets are sorted in the same name order.
        firstSet = new SortedSet(firstComparator);
        secondSet = new SortedSet(secondComparator);
    }

    /**
     * Returns first sorted list
     */
    public SortedSet firstSet()
    {
        return firstSet;
    }

    /**
     * Returns second sorted list
     */
    public SortedSet secondSet()
    {
        return secondSet;
    }

    /**
     * Sets the prefix used to ignore some entries
     */
    public void setIgnorePrefix(String ignorePrefix)
    {
        // A null prefix turns filtering off; the prefix is tested only against names from the
        // first set.
        this.ignorePrefix = ignorePrefix;
    }

    /**
     * This method compares two given sorted lists and calls appropriate save state method
     */
    public void compare(CompareActualizer actualizer) throws Exception
    {
        Object obj1;
        Object obj2;

        String name;
        String fullname1;
        String fullname2;

        EnumIterator iter1 = new EnumIterator(firstSet.elements());
        EnumIterator iter2 = new EnumIterator(secondSet.elements());

        obj1 = iter1.current();
        obj2 = iter2.current();

        // Names are fetched when a position is reached and refreshed only after its iterator
        // moves.
        fullname1 = (obj1 != null) ? actualizer.firstName(obj1)  : null;
        fullname2 = (obj2 != null) ? actualizer.secondName(obj2) : null;

        while (true)
        {
            // The paired walk stops as soon as either list runs out; the loops below handle the
            // leftovers.
            if (!iter1.notEnd()
                || !iter2.notEnd())
            {
                break;
            }

            /* ignore entries with prefix specified */
            if (ignorePrefix != null && fullname1.startsWith(ignorePrefix))
            {
                // A skipped first entry advances only iter1, so the current second name is
                // compared again with the next first name.
                if (iter1.next())
                {
                    fullname1 = actualizer.firstName(iter1.current());
                }
                continue;
            }

            // Example: first names a, c and second names b, c give firstOnly(a), then
            // secondOnly(b), then both(c).
            int cmp = fullname1.compareTo(fullname2);

            // A positive result means the second name sorts earlier, so it cannot occur later in
            // the first list.
            if (cmp > 0)
            {
                obj2 = iter2.current();

                actualizer.secondOnly(obj2, fullname2);

                if (iter2.next())
                {
                    obj2 = iter2.current();
                    fullname2 = actualizer.secondName(obj2);
                }
            }
            else if (cmp == 0)
            {
                // On a match both iterators advance together; the boolean results of the
                // actualizer calls are never used.
                obj1 = iter1.current();
                obj2 = iter2.current();

                actualizer.both(obj1, obj2, fullname1);

                if (iter1.next())
                {
                    obj1 = iter1.current();
                    fullname1 = actualizer.firstName(obj1);
                }

                if (iter2.next())
                {
                    obj2 = iter2.current();
                    fullname2 = actualizer.secondName(obj2);
                }
            }
            else
            {
                obj1 = iter1.current();

                actualizer.firstOnly(obj1, fullname1);

                if (iter1.next())
                {
                    obj1  = iter1.current();
                    fullname1 = actualizer.firstName(obj1);
                }
            }
        }

        /* go to end of first list */
        while (iter1.notEnd())
        {
            // Remaining first entries are named again here, and the ignore prefix is applied
            // before firstOnly.
            obj1 = iter1.current();
            name = actualizer.firstName(obj1);

            /* if ignore prefix is specified */
            if (ignorePrefix == null || !(name.startsWith(ignorePrefix)))
            {
                actualizer.firstOnly(obj1, name);
            }

            iter1.next();
        }

        /* go to end of second list */
        while (iter2.notEnd())
        {
            // Remaining second entries are reported without any ignore prefix check.
            obj2  = iter2.current();
            name = actualizer.secondName(obj2);

            actualizer.secondOnly(obj2, name);

            iter2.next();
        }
    } // compare
} // SortedCompare
