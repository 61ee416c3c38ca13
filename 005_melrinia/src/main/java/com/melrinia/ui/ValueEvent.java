/*
 * Event that carries a long value from a ValueSource, and getTypedSource returns that source
 * already cast.
 */
package com.melrinia.ui;

import java.util.EventObject;

public class ValueEvent
  extends EventObject
{
  protected long value;

  ValueEvent(ValueSource source, long value)
  {
    super(source);
    this.value = value;
  }

  public ValueSource getTypedSource()
  {
    return (ValueSource)source;
  }

  public long getValue()
  {
    return value;
  }
}
