/*
 * Acts as a predicate that rejects every object while recording the largest id, read from field
 * "1", among the contents it is shown. When the supplied DocumentDateFilter's date differs from
 * the last one seen, the maximum restarts from the current object, so getMaxId reports the largest
 * id since the latest date change.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;
import com.melrinia.document.DefaultContent;

import java.math.BigInteger;
import java.util.Date;

class MaxIdTracker implements Predicate {
  /**
   * -1 stays until the first object is seen.
   */
  private BigInteger maxId = new BigInteger("-1");
  private Date lastSnapshot = new Date();
  private DocumentDateFilter source;

  public MaxIdTracker(DocumentDateFilter source) {
    this.source = source;
  }

  @Override
  public boolean matches(Object object) {
    if (object == null) return false;
    BigInteger currentId = readId(object);

    // restart tracking whenever the filter date changes
    if (source.getDate().getTime() != lastSnapshot.getTime()) {
      // Dates are compared by getTime, so a new Date object with the same instant does not restart
      // tracking.
      lastSnapshot = source.getDate();
      maxId = new BigInteger(currentId.toString());
    } else if (currentId.compareTo(maxId)>0) {
      maxId = new BigInteger(currentId.toString());
    }

    // Always false: using it as a filter keeps nothing, and only the maximum is updated.
    return false;
  }

  protected BigInteger readId(Object object) {
    return IdParser.toBigInteger(((DefaultContent)object).getValue("1"));
  }

  public BigInteger getMaxId() {
    return maxId;
  }
}
