/*
 * Merges two entry sequences that are each sorted by the strings a MergeHandler reads from them.
 * Each entry is reported once, as left-only, right-only or matched.
 */
package com.melrinia.util;

import java.io.IOException;

public class SortedMerger
{
  private EntryVisitor left;
  private EntryVisitor right;
  private String prefix; 
  
  public SortedMerger()
  {
    this(new DefaultComparator(), new DefaultComparator());
  }
  
  
  /**
   * Creates a new merger with the specified entry comparators.
   */
  public SortedMerger(ObjectComparator left, ObjectComparator right)
  {
    this.left = new EntryVisitor(left);
    this.right = new EntryVisitor(right);
  }
  
  
  public EntryVisitor getLeft()
  {
    return left;
  }
  
  
  public EntryVisitor getRight()
  {
    return right;
  }
  
  
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }
  
  /**
   * Walks both sorted entry sequences and reports left-only, right-only and
   * matching entries to the handler; left entries starting with the prefix are skipped.
   */
  public void merge(MergeHandler handler) throws IOException
  {
    EnumerationCursor ltree = new EnumerationCursor(left.getEntries());
    EnumerationCursor rtree = new EnumerationCursor(right.getEntries());

    String lline = ltree.getCurrent() != null ? handler.readLeft(ltree.getCurrent()) : null;
    String rline = rtree.getCurrent() != null ? handler.readRight(rtree.getCurrent()) : null;

    while (ltree.hasCurrent() && rtree.hasCurrent()) {
      // The prefix filters only left entries; right entries are always reported.
      if (prefix != null && lline.startsWith(prefix)) {
        if (ltree.advance())
          lline = handler.readLeft(ltree.getCurrent());
        continue;
      }
      // For left "a","c" and right "b","c", the steps are addLeft a, addRight b, then addMerged c
      // with both sides advancing.
      int k = lline.compareTo(rline);
      if (k > 0) {
        handler.addRight(rtree.getCurrent(), rline);
        if (rtree.advance())
          rline = handler.readRight(rtree.getCurrent());
      } else if (k == 0) {
        handler.addMerged(ltree.getCurrent(), rtree.getCurrent(), lline);
        if (ltree.advance())
          lline = handler.readLeft(ltree.getCurrent());
        if (rtree.advance())
          rline = handler.readRight(rtree.getCurrent());
      } else {
        handler.addLeft(ltree.getCurrent(), lline);
        if (ltree.advance())
          lline = handler.readLeft(ltree.getCurrent());
      }
    }

    // Whatever remains on the left is read again here. readLeft may therefore be called twice for
    // the entry current when the first loop ended.
    while (ltree.hasCurrent()) {
      lline = handler.readLeft(ltree.getCurrent());
      if(prefix == null || !lline.startsWith(prefix))
        handler.addLeft(ltree.getCurrent(), lline);
      ltree.advance();
    }

    // Remaining right entries are all reported as right-only.
    while (rtree.hasCurrent()) {
      rline = handler.readRight(rtree.getCurrent());
      handler.addRight(rtree.getCurrent(), rline);
      rtree.advance();
    }
  }
}
