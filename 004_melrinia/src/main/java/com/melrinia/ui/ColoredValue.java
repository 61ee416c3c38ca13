/*
 * Wraps a cell value with an optional colour and hint text, and orders wrappers by their inner
 * values so sorting works whether the other operand is wrapped or not.
 */
package com.melrinia.ui;

import java.awt.Color;

public class ColoredValue implements Comparable {
  private Object value;
  private Color color;
  private String text;

  public ColoredValue(Object value, Color color) {
    this.value = value;
    this.color = color;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * The other operand is unwrapped if it is a ColoredValue. A Comparable inner value decides
   * through its own compareTo. Otherwise a null value sorts before a non-null one, and two
   * non-null values that aren't Comparable compare equal.
   */
  public int compareTo(Object o) {
    Object targetValue = o;
    if (o instanceof ColoredValue) {
      targetValue = ((ColoredValue) o).value;
    }

    if (value instanceof Comparable) {
      return ((Comparable) value).compareTo(targetValue);
    }

    if (value == null) {
      return (targetValue == null) ? 0 : -1;
    }

    return (targetValue == null) ? 1 : 0;
  }
}
