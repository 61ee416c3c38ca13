/*
 * Declares single-value checks (accepts, null, empty, equal, defined) and a two-argument compare
 * ordering.
 */
package com.melrinia.support;

public interface ValueComparator {
   boolean accepts(Object obj);

   boolean isNull(Object obj);

   boolean isEmpty(Object obj);

   boolean isEqual(Object obj);

   boolean isDefined(Object obj);

   int compare(Object obj1, Object obj2);
} // ValueComparator
