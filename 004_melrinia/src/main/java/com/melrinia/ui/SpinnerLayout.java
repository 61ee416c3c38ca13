/*
 * Lays out a spinner as an editor beside a column of two arrow buttons, tracking the three
 * children by the constraint names Next, Previous and Editor. Preferred size is the editor's size
 * with its height rounded up to even, widened by the wider button, plus insets; minimum size
 * equals it. layoutContainer puts the buttons on the right for left-to-right orientation and on
 * the left otherwise, splitting the height between them.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.UIManager;

class SpinnerLayout implements LayoutManager
{
  private Component next = null;
  private Component previous = null;
  private Component editor = null;

  public void addLayoutComponent(String name, Component child)
  {
    // Children added under any other name are not tracked, so the layout never places them.
    if ("Next".equals(name))
      next = child;
    else if ("Previous".equals(name))
      previous = child;
    else if ("Editor".equals(name)) editor = child;
  }

  public void removeLayoutComponent(Component child)
  {
    if (child == next)
      next = null;
    else if (child == previous)
      previous = null;
    else if (child == editor) editor = null;
  }

  private Dimension preferredSizeOf(Component child)
  {
    // A missing child counts as MelriniaSpinnerUI.EMPTY_SIZE, so sizing works with any of the
    // three absent.
    return child == null ? MelriniaSpinnerUI.EMPTY_SIZE : child.getPreferredSize();
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    Dimension nextD = preferredSizeOf(next);
    Dimension previousD = preferredSizeOf(previous);
    Dimension editorD = preferredSizeOf(editor);

    // Make the editor height even so both arrow buttons can share it equally
    editorD.height = (editorD.height + 1) / 2 * 2;
    Dimension size = new Dimension(editorD.width, editorD.height);
    size.width += Math.max(nextD.width, previousD.width);
    Insets i = parent.getInsets();
    size.width += i.left + i.right;
    size.height += i.top + i.bottom;
    return size;
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return preferredLayoutSize(parent);
  }

  private void placeComponent(Component child, int x, int y, int w, int h)
  {
    if (child != null)
      child.setBounds(x, y, w, h);
  }

  public void layoutContainer(Container parent)
  {
    int width = parent.getWidth();
    int height = parent.getHeight();

    Insets insets = parent.getInsets();
    Dimension nextD = preferredSizeOf(next);
    Dimension previousD = preferredSizeOf(previous);

    int nextWidth = Math.max(nextD.width, previousD.width);
    int editorHeight = height - (insets.top + insets.bottom);

    // Get the arrowBtnIndents, if not specified use insets
    Insets arrowBtnIndents = UIManager.getInsets("Spinner.arrowButtonInsets");
    if (arrowBtnIndents == null)
      arrowBtnIndents = insets;

    int editorX;
    int editorWidth;
    int buttonsX;
    if (parent.getComponentOrientation().isLeftToRight())
    {
      editorX = insets.left;
      // The editor runs from the left inset up to the button column; at the far edge the right
      // arrow indent, not the right inset, sets the gap.
      editorWidth = width - insets.left - nextWidth - arrowBtnIndents.right;
      buttonsX = width - nextWidth - arrowBtnIndents.right;
    }
    else
    {
      buttonsX = arrowBtnIndents.left;
      editorX = buttonsX + nextWidth;
      editorWidth = width - arrowBtnIndents.left - nextWidth - insets.right;
    }
    int nextY = arrowBtnIndents.top;
    // The next button gets the upper half and the extra pixel when height is odd: height 21 with a
    // top indent of 2 gives nextHeight 9 and previousY 11.
    int nextHeight = height / 2 + height % 2 - nextY;
    int previousY = arrowBtnIndents.top + nextHeight;
    int previousHeight = height - previousY - arrowBtnIndents.bottom;

    placeComponent(editor, editorX, insets.top, editorWidth, editorHeight);
    // Shifted down one pixel while keeping nextHeight, so the next button overlaps the top row of
    // the previous button.
    placeComponent(next, buttonsX, nextY + 1, nextWidth, nextHeight);
    placeComponent(previous, buttonsX, previousY, nextWidth, previousHeight);
  }
}
