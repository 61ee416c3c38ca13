package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;

/**
 * Реализация стилизованных полос прокрутки.
 */
public class CustomScrollBarUI extends FlatScrollBarUI {
  /**
   * Раскладка вертикальной полосы прокрутки, скрывающая бегунок,
   * если он не помещается в дорожку.
   */
  protected void layoutVScrollbar(JScrollBar sb) {
    // The standard layout runs first; this method then overrides the button, thumb and track
    // bounds only when the thumb does not fit.
    super.layoutVScrollbar(sb);
    Dimension sbSize = sb.getSize();
    Insets sbInsets = sb.getInsets();

    /*
    Width and left edge of the buttons and thumb.
     */
    int itemW = sbSize.width - (sbInsets.left + sbInsets.right);
    int itemX = sbInsets.left;

    /* Nominal locations of the buttons, assuming their preferred
     * size will fit.
     */
    int decrButtonH = decrButton.getPreferredSize().height;
    int decrButtonY = sbInsets.top;

    int incrButtonH = incrButton.getPreferredSize().height;
    int incrButtonY = sbSize.height - (sbInsets.bottom + incrButtonH);

    /* The thumb must fit within the height left over after we
     * subtract the preferredSize of the buttons and the insets.
     */
    float trackH = sbSize.height - (sbInsets.top + sbInsets.bottom +
        (decrButtonH + incrButtonH));

    float min = sb.getMinimum();
    float extent = sb.getVisibleAmount();
    float range = sb.getMaximum() - min;

    // An empty or negative range gives the largest thumb; otherwise thumb height is proportional,
    // e.g. track 100, extent 20, range 80 gives 25.
    int thumbH = (range <= 0) ?
        getMaximumThumbSize().height : (int) (trackH * (extent / range));
    thumbH = Math.max(thumbH, getMinimumThumbSize().height);
    thumbH = Math.min(thumbH, getMaximumThumbSize().height);

    /*
    If the thumb does not fit into the track, the thumb is hidden
    and the track is stretched over the whole bar; if it is exactly
    as big as the track, the buttons are hidden too.
     */
    int trackY = decrButtonY + decrButtonH;
    int trackH2 = incrButtonY - trackY;

    // A thumb exactly as tall as the track hides both buttons and the thumb, and the track covers
    // the bar from top inset to bottom.
    if (thumbH == (int) trackH) {
      decrButton.setBounds(0, 0, 0, 0);
      incrButton.setBounds(0, 0, 0, 0);
      setThumbBounds(0, 0, 0, 0);

      trackY = sbInsets.top;
      trackH2 = incrButtonY - trackY + incrButtonH;
    } else if (thumbH > (int) trackH) {
      decrButton.setBounds(itemX, decrButtonY, itemW, decrButtonH);
      incrButton.setBounds(itemX, incrButtonY, itemW, incrButtonH);
      setThumbBounds(0, 0, 0, 0);

      trackY = sbInsets.top;
      trackH2 = incrButtonY - trackY + incrButtonH;
    }

    trackRect.setBounds(itemX, trackY, itemW, trackH2);
  }

  protected void paintThumb(Graphics g, final JComponent c, Rectangle thumbBounds) {
    // A zero rectangle marks the thumb hidden by layoutVScrollbar, so nothing is drawn.
    if (getThumbBounds().equals(new Rectangle(0, 0, 0, 0))) {
      return;
    }
    boolean isVertical = (((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL);

    if (c.isEnabled()) {
      SwingPainter.drawButtonBorder(g, thumbBounds, isVertical ? JScrollBar.VERTICAL : JScrollBar.HORIZONTAL, true);
    } else {
      SwingPainter.drawButtonBorder(g, thumbBounds, isVertical ? JScrollBar.VERTICAL : JScrollBar.HORIZONTAL, false);
    }

    // A 5 by 5 box centred on the thumb holds the two half-circle arcs.
    Rectangle center = new Rectangle(
        thumbBounds.x + ((thumbBounds.width - 5) / 2),
        thumbBounds.y + ((thumbBounds.height - 5) / 2),
        5,
        5);

    g.setColor(UIManager.getColor("ScrollBar.thumbDarkShadow"));
    g.drawArc(center.x, center.y, center.width, center.height, 225, -180);

    g.setColor(UIManager.getColor("ScrollBar.thumbHighlight"));
    g.drawArc(center.x, center.y, center.width, center.height, 45, -180);
  }
}
