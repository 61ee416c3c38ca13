package com.melrinia.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Named area of a label covering the words from index to lastIndex, made up of any number of
 * rectangles.
 */
public class ClickableRegion {
  private String name;
  private int index;
  private int lastIndex;
  private Vector rectangles;
  final LinkText label;

  // -- Constructor

  public ClickableRegion(LinkText label, String name, int index, int lastIndex) {
    this.label = label;
    this.rectangles = new Vector();
    this.name = name;
    this.index = index;
    this.lastIndex = lastIndex;
  }

  // -- Properties

  public String getName() {
    return name;
  }

  public int getIndex() {
    return index;
  }

  public int getLastIndex() {
    return lastIndex;
  }

  // -- Core

  /**
   * Удаляет все регионы
   */
  public void clearRegions() {
    // Replaces the vector rather than emptying it, so a previously returned enumeration still sees
    // the old rectangles.
    rectangles = new Vector();
  }

  public void addRegion(Rectangle region) {
    rectangles.addElement(region);
  }

  /**
   * True if any rectangle contains the point. An empty region never matches.
   */
  public boolean contains(Point point) {
    for (Enumeration i = rectangles.elements(); i.hasMoreElements();)
      if (((Rectangle) i.nextElement()).contains(point))
        return true;

    return false;
  }
}
