/*
 * Draws a small arrow button, as used by spinners, that paints itself instead of relying on the
 * look-and-feel. It paints a pressed or normal face from ButtonPainter, then an arrow in the
 * stored direction from SwingPainter, then an outline in a darker window background colour. It
 * prefers 17x17 pixels, shrinks to 15x15 and can stretch without limit.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.UIManager;

public class SpinnerButton extends JButton {

    private int direction;
    private Color shadowColor;
    private Color darkShadowColor;
    private Color highlightColor;
    private boolean flat;
    private Insets insets;

    public SpinnerButton(int direction, Color background, Color shadowColor, Color darkShadowColor, Color highlightColor, boolean drawBlackEdge, Insets insets) {
        // Clicking the button does not take keyboard focus, and isFocusTraversable also keeps it
        // out of focus traversal.
        this.setRequestFocusEnabled(false);

        setDirection(direction);
        setBackground(background);
        setBorder(null);

        this.shadowColor = shadowColor;
        this.darkShadowColor = darkShadowColor;
        this.highlightColor = highlightColor;
        // The drawBlackEdge flag is kept as flat and passed to SwingPainter.drawArrow. Null insets
        // become zero insets so paint can read them without a check.
        this.flat = drawBlackEdge;
        this.insets = (insets == null) ? new Insets(0, 0, 0, 0) : insets;
    }

    public SpinnerButton(int direction, Color background, Color shadowColor, Color darkShadowColor, Color highlightColor) {
        this(direction, background, shadowColor, darkShadowColor, highlightColor, true, null);
    }

    public SpinnerButton(int direction) {
        this(direction, Color.WHITE, UIManager.getColor("controlShadow"), UIManager.getColor("controlDkShadow"), UIManager.getColor("controlLtHighlight"));
    }

    public int getDirection() {
        return this.direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(17, 17);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(15, 15);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    //Don't handle focus
    @Override
    public boolean isFocusTraversable() {
        return false;
    }

    @Override
    public void paint(Graphics graphics) {
        // The paint area is the button minus its insets, one pixel shorter: a 17x17 button with
        // zero insets paints in (0,0,17,16), and its outline is drawn at (0,0,16,16).
        int width = this.getWidth()-this.insets.left-this.insets.right;
        int height = this.getHeight()-this.insets.top-this.insets.bottom;
        Rectangle rectangle = new Rectangle(insets.left, insets.top, width, height-1);

        if (this.getModel().isPressed()) {
            ButtonPainter.paintPressed(graphics,rectangle);
        } else {
            ButtonPainter.paintNormal(graphics,rectangle, 0);
        }

        SwingPainter.drawArrow(graphics,rectangle, true, this.direction, this.darkShadowColor, this.highlightColor, this.shadowColor, this.flat, this.insets);

        Container parent = this.getParent();
        if(parent instanceof JSpinner) {
            parent.getParent();
        }
 
        // The outline is drawn last so it sits over the face and the arrow.
        graphics.setColor(LafBootstrap.getWindowBackground().darker());
        graphics.drawRect(0, 0, width-1, height-1);

    }
}
