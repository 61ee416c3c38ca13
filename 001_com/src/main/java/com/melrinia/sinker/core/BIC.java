package com.melrinia.sinker.core;

public class BIC extends PlainRef {
  
  public String bic;
  
  /**
   * Compares by bic only, as hashCode does; a null bic throws here.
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

  @Override
  public int hashCode() {
    return bic == null ? 0 : bic.hashCode();
  }

}
