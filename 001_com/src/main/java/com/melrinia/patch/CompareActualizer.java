package com.melrinia.patch;

/**
 * Simple interface for SortedCompare method which actualized flooded saved state
 */
public interface CompareActualizer
{
    /**
     * Returns the key used to order and match an element of the first set; compare calls it once
     * per element.
     */
    String firstName(Object obj) throws Exception;
    String secondName(Object obj) throws Exception;
    /**
     * Called for an element present only in the first set; the return value is not used by
     * SortedCompare.
     */
    boolean firstOnly(Object obj, String fullname) throws Exception;
    boolean secondOnly(Object obj, String fullname) throws Exception;
    boolean both(Object obj1, Object obj2, String fullname) throws Exception;
}
