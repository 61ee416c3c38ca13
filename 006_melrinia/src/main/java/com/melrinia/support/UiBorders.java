/*
 * Supplies Swing borders marked as UIResource. Six getters create one shared instance on first
 * call and return it afterwards. getLineBorder builds a new border on every call, and
 * getNullBorder returns null.
 */
package com.melrinia.support;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;

public final class UiBorders {

  private static UIResource plainBorder = null;
  private static UIResource lightBorder = null;
  private static UIResource paddedBorder = null;
  private static UIResource marginedBorder = null;
  private static UIResource raisedBorder = null;
  private static UIResource raisedMarginBorder = null;

  private UiBorders() {}

  public static UIResource getPlainBorder() {
    if (plainBorder == null) {
      plainBorder = new PlainBorder();
    }
    return plainBorder;
  }

  public static UIResource getLightBorder() {
    if (lightBorder == null) {
      lightBorder = new LightBorder();
    }
    return lightBorder;
  }

  public static UIResource getPaddedBorder() {
    if (paddedBorder == null) {
      // A raised bevel sits outside, with a one-pixel empty gap inside it.
      paddedBorder = new BorderUIResource.CompoundBorderUIResource(
          new RaisedBevelBorder(),
          BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }
    return paddedBorder;
  }

  public static UIResource getMarginedBorder(){
    if (marginedBorder == null){
      // MarginBorder takes its insets from the component's margin, such as that of a button or
      // text component.
      marginedBorder = new BorderUIResource.CompoundBorderUIResource(
          new LoweredBevelBorder(),
          new BasicBorders.MarginBorder());
    }
    return marginedBorder;
  }


  public static UIResource getRaisedBorder(){
    if (raisedBorder == null){
      raisedBorder = new RaisedBevelBorder();
    }
    return raisedBorder;
  }

  public static UIResource getRaisedMarginBorder(){
    if (raisedMarginBorder == null){
      raisedMarginBorder = new BorderUIResource.CompoundBorderUIResource(
          new RaisedBevelBorder(),
          new BasicBorders.MarginBorder());
    }
    return raisedMarginBorder;
  }


  public static UIResource getLineBorder() {
    // Wrapping the border in BorderUIResource marks it as supplied by the look and feel, so
    // updateUI may replace it.
    return new BorderUIResource(BorderFactory.createLineBorder(new Color(225, 222, 217)));
  }

  public static UIResource getNullBorder(){
    // Setting this result on a component removes its border.
    return null;
  }


}
