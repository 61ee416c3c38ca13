package com.melrinia.util;

import java.util.Hashtable;

public class ScopedContext {

  private ScopedContext parent = null;

  private String name;

  private Hashtable values;

  public ScopedContext(String _name) {
    name = _name;
    parent = null;
    values = new Hashtable();
  }

  /**
   * A child scope shares its parent's name but starts with no values of its own.
   */
  public ScopedContext(ScopedContext pParent) {
    name = pParent.getName();
    parent = pParent;
    values = new Hashtable();
  }

  public String getName()  {
    return name;
  }

  public ExprValue getChild(String _name) {
    // Throws ClassCastException if the found value is not an ExprValue.
    return (ExprValue) lookup(_name);
  }

  /**
   * A name not found locally is looked up through the parent chain, so a local entry shadows an
   * ancestor's.
   */
  public Object lookup(String _name)  {
    final Object result = values.get(_name);
    if (result != null) {
      return result;
    }
    if (parent == null) {
      return null;
    }
    return parent.lookup(_name);
  }

  public void put(final String _name, Object _value) {
    values.put(_name, _value);
  }

  ScopedContext getParent() {
    return parent;
  }

  /**
   * Shallow copy: the table is new, the values are shared.
   */
  Hashtable copyValues() {
    return (Hashtable) values.clone();
  }

}
