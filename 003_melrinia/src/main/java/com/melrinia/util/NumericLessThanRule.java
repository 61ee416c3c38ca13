/*
 * Rule that holds when the second element's integer value is below the tag number, printed as
 * :lt(n).
 */
package com.melrinia.util;

public final class NumericLessThanRule extends TaggedObject {
  public NumericLessThanRule(int tag) {
    super(tag);
  }

  public boolean compare(Element2 elt1,Element2 elt2) {
    // The first element is ignored; with tag 3, a value of 2 passes and 3 fails.
    return elt2.getNumericValue().intValue()<tagNumber;        
  }

  public String toString() {
    return String.format(":lt(%d)",tagNumber);
  }    
}
