package com.melrinia.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * A border for buttons, drawn while the button owns the focus.
 */
public class FocusRingBorder extends AbstractBorder implements UIResource {

  /**
   * The border image.
   */
  private static final Image BORDER_IMAGE = (SwingPainter.loadIcon("rc/border.png")).getImage();

  /**
   * The border width.
   */
  private static final int BORDER_WIDTH = 3;

  /**
   * The border insets.
   */
  protected static final Insets BORDER_INSETS = new Insets(
    BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH);

  /**
   * Paints the border for the specified component with the specified
   * position and size.
   * @param component the component for which this border is being painted
   * @param graphics the paint graphics
   * @param x the x position of the painted border
   * @param y the y position of the painted border
   * @param width the width of the painted border
   * @param height the height of the painted border
   */
  @Override
  public void paintBorder(
    Component component, Graphics graphics, int x, int y, int width, int height
  ) {
    // Paints nothing unless the component has focus; any component that is not an AbstractButton
    // causes a ClassCastException.
    if (((AbstractButton) component).isFocusOwner()) {
      // The image is cut into a 3x3 grid of 5-pixel cells: corners are drawn at 3x3, edges stretch
      // along the sides, and the centre is never drawn.
      graphics.drawImage(
        BORDER_IMAGE,
        0, 0, BORDER_WIDTH, BORDER_WIDTH,
        0, 0, 5, 5, null
      );
      // The top edge stretches from x = 3 to width - 3; coordinates are measured from 0,0 and
      // ignore the x and y arguments.
      graphics.drawImage(
        BORDER_IMAGE,
        BORDER_WIDTH, 0, width - BORDER_WIDTH, BORDER_WIDTH,
        5, 0, 10, 5, null
      );
      graphics.drawImage(
        BORDER_IMAGE,
        width - BORDER_WIDTH, 0, width, BORDER_WIDTH,
        10, 0, 15, 5, null
      );
      graphics.drawImage(
        BORDER_IMAGE,
        0, BORDER_WIDTH, BORDER_WIDTH, height - BORDER_WIDTH,
        0, 5, 5, 10, null
      );
      graphics.drawImage(
        BORDER_IMAGE,
        width - BORDER_WIDTH, BORDER_WIDTH, width, height - BORDER_WIDTH,
        10, 5, 15, 10, null
      );
      graphics.drawImage(
        BORDER_IMAGE,
        0, height - BORDER_WIDTH, BORDER_WIDTH, height,
        0, 10, 5, 15, null
      );
      graphics.drawImage(
        BORDER_IMAGE,
        BORDER_WIDTH, height - BORDER_WIDTH, width - BORDER_WIDTH, height,
        5, 10, 10, 15, null
      );
      graphics.drawImage(
        BORDER_IMAGE,
        width - BORDER_WIDTH, height - BORDER_WIDTH, width, height,
        10, 10, 15, 15, null
      );
    }
  }

  /**
   * Returns the insets.
   * @param component the component for which this border insets value
   *     applies
   * @return the border insets
   */
  @Override
  public Insets getBorderInsets(Component component) {
    // Every border shares one Insets instance, so a caller that changes it alters every border.
    return BORDER_INSETS;
  }

  /**
   * Returns the border insets.
   * @param component the component for which this border insets value
   *     applies
   * @param insets ignored
   * @return the border insets
   */
  @Override
  public Insets getBorderInsets(Component component, Insets insets) {
    // The insets argument is ignored and not filled in.
    return BORDER_INSETS;
  }

}
