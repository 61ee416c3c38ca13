/*
 * Wraps one string as a NamedValue; of is a shorthand for the constructor.
 */
package com.melrinia.util;

class NamedSelector extends NamedValue {
  NamedSelector(final String value) {
    super(value);
  }

  static NamedSelector of(String name) {
    return new NamedSelector(name);
  }

}
