/*
 * Draws a cancel control in the top-right area of its owner: an icon, with a gray caption to its
 * left while hovered. reset loads the caption from the owner's messages and recomputes positions.
 * It attaches click and hover listeners only when the owner is closable, and paintComponent draws
 * nothing otherwise. Positions stay null until reset runs, so reset must come before the first
 * paint of a closable owner.
 */
package com.melrinia.ui;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import sun.swing.SwingUtilities2;

class CloseButton extends JComponent {

  private static final int PADDING = 6;
  private String label;

  Image normalImage;
  Image hoverImage;
  /**
   * Picture that gets painted. It starts as the normal image, and its size drives the layout.
   */
  Image image;
  private Point imagePosition;
  private Point textPosition;
  Rectangle bounds;
  boolean hovered = false;

  final WindowHost owner;

  public CloseButton(WindowHost _owner) {
    owner = _owner;
    normalImage = new LoadedImage(this.getClass(), "rc/close_out.png")
        .getImage();
    hoverImage = new LoadedImage(this.getClass(), "rc/close_over.png")
        .getImage();
    image = normalImage;
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    if (owner.closable) {
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
      g2.drawImage(image, (int) imagePosition.getX(),
          (int) imagePosition.getY(), null);

      if (hovered) {
        g2.setPaint(SystemColor.GRAY);
        g2.setFont(WindowHost.font);
        SwingUtilities2.drawString(this, g2, label,
            (int) textPosition.getX(), (int) textPosition.getY());
      }
    }

  }

  /**
   * Сброс кнопки. Инициализация изображения, обработчика событий
   */
  public void reset() {

    // удаляем предыдущие
    MouseListener[] listeners = getMouseListeners();
    // Every existing listener is removed first so that repeated resets don't stack duplicate click
    // and hover handlers.
    for (int i = 0; i < listeners.length; i++) {
      this.removeMouseListener(listeners[i]);
    }
    MouseMotionListener[] listeners2 = getMouseMotionListeners();
    for (int i = 0; i < listeners2.length; i++) {
      this.removeMouseMotionListener(listeners2[i]);
    }
    
    label = WindowHost.messages.getString("sp.cancel");
    // The layout measures the label, so it must run after the label is loaded.
    layoutComponents();
    if (owner.closable) {
      this.hovered = false;
      this.addMouseListener(new ClickAdapter(this));
      this.addMouseMotionListener(new HoverListener(this));
    }
  }

  private void layoutComponents() {

    FontRenderContext context = new FontRenderContext(null, true, true);

    Rectangle2D textBounds = WindowHost.font.getStringBounds(label, // text
                                                                 // to render
        context); // FontRenderContext

    // The block is right-aligned against x = 300 with PADDING margins. Example: text width 40 and
    // icon width 16 give w = 62, so the block and text start at 232 and the icon at 278.
    int h = (int) Math.max(textBounds.getHeight(), image.getHeight(null));
    int w = (int) (textBounds.getWidth() + image.getWidth(null) + PADDING);
    bounds = new Rectangle(new Point(300 - w - PADDING, PADDING),
        new Dimension(w, h));

    imagePosition = new Point(300 - image.getWidth(null) - PADDING, PADDING
        + (h - image.getHeight(null)) / 2);

    // The string bounds' y is negative (the ascent), so subtracting it turns the vertical
    // centering offset into a text baseline.
    textPosition = new Point(300 - w - PADDING, (int) (PADDING
        + (h - textBounds.getHeight()) / 2. - textBounds.getY()));
  }

}
