/*
 * Cursor over an Enumeration that reads one element ahead: the constructor loads the first element
 * and next advances. A null current marks the end, and a null element in the enumeration also ends
 * the walk.
 */
package com.melrinia.patch.util;

public class EnumIterator
{
  private java.util.Enumeration enumeration;
  private Object                current = null;

  public EnumIterator(java.util.Enumeration en)
  {
    enumeration = en;
    this.next();
  }

  public boolean next()
  {
    current = enumeration.hasMoreElements() ? enumeration.nextElement() : null;
    return notEnd();
  }

  public boolean notEnd()
  {
    return (current!=null);
  }

  public Object current()
  {
    return current;
  }
}
