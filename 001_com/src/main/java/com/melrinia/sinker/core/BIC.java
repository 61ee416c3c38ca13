package com.melrinia.sinker.core;

public class BIC extends PlainRef {
  
  public String bic;
  
  /**
   * Compares by bic only; hashCode is not overridden, so equal objects may hash differently, and a
   * null bic throws here.
   */
  @Override
  public boolean equals(Object obj) {
    if ( !(obj instanceof BIC) ) {
      return false;
    }
    else {
      return bic.equals(((BIC)obj).bic);
    }
  }

}
