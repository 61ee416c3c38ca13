/*
 * Ordering callback: SortedSet treats a negative result as first-before-second and zero as equal.
 */
package com.melrinia.patch.util;

public interface Comparator
{
  public int compare(Object o1, Object o2);
}
