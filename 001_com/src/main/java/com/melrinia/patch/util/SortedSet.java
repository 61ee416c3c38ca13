/*
 * Keeps objects in a Vector ordered by a Comparator, using DefaultComparator when none is given.
 * add inserts each object at its sorted place, and elements enumerates them in that order.
 * Duplicates are kept, never merged.
 */
package com.melrinia.patch.util;

import java.util.Enumeration;
import java.util.Vector;

public class SortedSet
{
  private Comparator comparator;
  private Vector data = new Vector();

  public SortedSet()
  {
    this(new DefaultComparator());
  }

  public SortedSet(Comparator comp)
  {
    comparator = comp;
  }

  public Comparator getComparator()
  {
    return comparator;
  }

// find place to add by binary search; equal elements keep insertion order
  public void add(Object e)
  {
    if (data.size() == 0)
    {
      data.addElement(e);
      return;
    }
    int l = 0, h = data.size();
    while (l < h)
    {
      int m = (l + h) / 2;
      int k = comparator.compare(e, data.elementAt(m));
      // On a match, the run of equal elements is scanned forward from m, and the insert point is
      // set just after that run, which ends the loop. Example: adding b to [a,b,c] gives m=1, then
      // firstNonEqual(2) returns 2, so the result is [a,b,b,c].
      if (k == 0)
        h = l = firstNonEqual(m + 1, e);
      else if (k < 0)
        h = m;
      else
        l = m + 1;
    }
    data.insertElementAt(e, l);
  }

  public void clear()
  {
    data.removeAllElements();
  }

  public Enumeration elements()
  {
    return data.elements();
  }

  public boolean isEmpty()
  {
    return data.isEmpty();
  }

  public int size()
  {
    return data.size();
  }

  /**
   * Returns the first index at or after l whose element differs from e, or size() if the run
   * reaches the end.
   */
  private int firstNonEqual(int l, Object e)
  {
    while (l < data.size())
      if (comparator.compare(e, data.elementAt(l)) == 0)
        l++;
      else
        break;
    return l;
  }
}
