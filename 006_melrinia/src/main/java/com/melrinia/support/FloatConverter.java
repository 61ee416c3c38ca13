/*
 * ValueNode that turns values into Float for numeric comparison: a Float passes through, anything
 * else is parsed from its toString, and null raises IllegalArgumentException.
 */
package com.melrinia.support;

public final class FloatConverter
  extends com.melrinia.util.ValueNode
{
  public FloatConverter() {}
  
  public FloatConverter(Object data)
  {
    super(data);
  }
  
  public Float toFloat(Object data)
  {
    if ((data instanceof Float)) {
      return (Float)data;
    }
    if (data != null) {
      return Float.valueOf(data.toString());
    }
    throw new IllegalArgumentException();
  }

  public Comparable toComparable(Object data)
  {
    return toFloat(data);
  }
}
