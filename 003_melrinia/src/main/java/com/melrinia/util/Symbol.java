package com.melrinia.util;

class Symbol extends NamedValue {

  Symbol(String name) {	
    super(name);
  }

  /**
   * Construct symbol with the given name.
   */
  
  static Symbol of(String name) {
	// Each call builds a new instance; nothing is interned.
	return new Symbol(name);

  }

}
