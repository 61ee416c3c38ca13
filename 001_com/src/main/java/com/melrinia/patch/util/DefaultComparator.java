/*
 * Orders any two objects by comparing their toString texts lexicographically; a null argument
 * throws NullPointerException.
 */
package com.melrinia.patch.util;

public class DefaultComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    return o1.toString().compareTo(o2.toString());
  }
}
