package com.melrinia.util;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.FieldView;
import javax.swing.text.Position;

/**
 * появление дополнительных разделителей в маске.
 * В текущей реализации маска для БИК DD.DD.DDDD Вводимые значения: '#' - любой символ
 * остальные вывод маски.
 */

public class MaskView extends FieldView {
  /**
   * The layout assumes the fixed pattern DD.DD.DDDD: slots 2 and 5 take the separator's width,
   * every other slot takes the width of '#'.
   */
  private static final char MASK_DIGIT = '#';
  private static final char MASK_SEPARATOR = '.';

  public MaskView(Element elem) {
    super(elem);
  }

  @Override
  protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1)
      throws BadLocationException {
    return drawMaskedText(g, x, y, p0, p1);
  }

  @Override
  protected int drawSelectedText(Graphics g, int x, int y, int p0, int p1)
      throws BadLocationException {
    return drawMaskedText(g, x, y, p0, p1);
  }

  /**
   * отрисовывает текст с учетом маски
   *
   * @param g   текущий контекст
   * @param x   начало x
   * @param y   начало y
   * @param p0  начальная позиция
   * @param p1  конечная позиция
   * @return конечная x координата.
   * @throws BadLocationException
   */
  protected int drawMaskedText(Graphics g, int x, int y, int p0, int p1)
      throws BadLocationException {
    String text = getDocument().getText(p0, p1 - p0);
    // The advance comes from the mask characters, not from the characters actually drawn, so every
    // non-separator advances by the width of '#'.
    int char_width = g.getFontMetrics().charWidth(MASK_DIGIT);
    int sep_width = g.getFontMetrics().charWidth(MASK_SEPARATOR);
    int k = 0;

    g.setColor(
        this.getContainer().getForeground());

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      boolean isSeparator = (c == MASK_SEPARATOR);
      // Each character is drawn on its own so that its advance is the mask width rather than the
      // font's natural width.
      SwingPainter.drawUnderlinedString((JComponent) getContainer(), g, Character.toString(c), x + k, y);
      k += isSeparator ? sep_width : char_width;
    }

    return x + k;

  }

  @Override
  public Shape modelToView(int pos, Shape a, Position.Bias b) {
    Rectangle rect;
    Container c = this.getContainer();
    FontMetrics fm = c.getFontMetrics(c.getFont());
    rect = adjustAllocation(a).getBounds();
    int char_width = fm.charWidth(MASK_DIGIT);
    int sep_width = fm.charWidth(MASK_SEPARATOR);
    int p = pos - getStartOffset();
    int offset = 0;

    for (int i = 0; i < p; i++) {
      // The separator slots are the fixed offsets 2 and 5, whatever the text; e.g. pos 3 gives
      // 2*char_width + sep_width.
      offset += (i == 2) || (i == 5) ? sep_width : char_width;
    }

    rect.x += offset;
    // The caret rectangle is one pixel wide.
    rect.width = 1;

    return rect;
  }

  /**
   * provides the mapping from a pixel location x,y to a text offset. The
   * bias.backward indicates a leading edge of a character and trailing edge.
   */
  @Override
  public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
    Rectangle alloc;
    int p0 = 0;

    Container c = this.getContainer();
    FontMetrics fm = c.getFontMetrics(c.getFont());
    Shape adjusted = adjustAllocation(a);
    alloc = (adjusted instanceof Rectangle) ? (Rectangle) adjusted : adjusted.getBounds();
    int char_width = fm.charWidth(MASK_DIGIT);
    int sep_width = fm.charWidth(MASK_SEPARATOR);
    int p = (int) x - alloc.x;
    int w = 0;
    int k = 0;
    // Width of the full mask, 8 digits plus 2 separators; clicks beyond it map to the last slot.
    int len = 8 * char_width + 2 * sep_width;

    // Counts slots until their width reaches the click; a click anywhere inside a slot maps to the
    // position after it, and x at or left of the start gives 0.
    while (w < Math.min(len, p)) {
      w += (k == 2) || (k == 5) ? sep_width : char_width;
      k++;
    }

    p0 = k;

    int n = getDocument().getLength();
    int p1 = getStartOffset();

    if (p0 < 0) {
      p0 = 0;
    } else if (p0 > (n + p1)) {
      p0 = n - p1;
    }

    return p1 + p0;
  }
}
