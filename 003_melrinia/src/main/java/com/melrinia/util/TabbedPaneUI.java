/*
 * Swing look for a tabbed pane that paints tabs with vertical gradient fills and thin outlines,
 * and gives the selected tab an accent-colored frame. The roundedTabs flag switches between the
 * accented style and a flatter one: it decides the selected tab's border and fill, the gradient
 * band above the content, and the top content inset. A custom layout sizes the pane from these
 * insets and the tab components.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;

import java.awt.Component;
import java.awt.Dimension;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
/**
 * Draws tabs with gradient fills and colored borders.
 */
public class TabbedPaneUI extends javax.swing.plaf.basic.BasicTabbedPaneUI
{
	private static final Color BORDER_COLOR = new Color(0xD2D2D2);
	private static final Color ACCENT_COLOR = new Color(0x9BC6F2);
	/**
	 * When true, the selected tab gets the accent border and blue gradient, and a gradient band is
	 * drawn along the top content edge; when false, these are replaced by the plain outline and a
	 * white fill.
	 */
	private boolean roundedTabs = true;
	
	public static ComponentUI createUI(JComponent c) {
		return new TabbedPaneUI();
	}
	
	/**
	 * Override to prevent drawing of focus indicator.
	 */
	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, 
			int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected)
	{
	}
	
	/**
	 * Only a selected tab with roundedTabs on gets the accent frame; every other tab gets the grey
	 * outline.
	 */
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int width, int height, boolean isSelected)
	{
		if (isSelected && roundedTabs) {
			drawSelectedTabBorder(g, new Rectangle(x, y, width, height), tabPlacement);
		} else {
			drawTabOutline(g, new Rectangle(x, y, width, height));
		}
	}
	
	/**
	 * Grows the rectangle 1 px to the left and 2 px up, so the frame sits just outside the fill.
	 * The top line is drawn only for TOP placement; the sides are drawn in every placement.
	 */
	private void drawSelectedTabBorder(Graphics g, Rectangle r, int tabPlacement)
	{
		g.setColor(ACCENT_COLOR);
		r.x -= 1;
		r.y -= 2;
		r.width += 1;
		r.height += 2;
		if (tabPlacement == TOP) {
			g.drawLine(r.x, r.y, r.x + r.width, r.y);
		}
		g.drawLine(r.x, r.y, r.x, r.y + r.height);
		g.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
	}
	
	/**
	 * Extends 1 px upward. With roundedTabs off, both ends of the gradient are white, so the fill
	 * is flat white.
	 */
	private void drawSelectedTabFill(Graphics gr, Rectangle rect) {
		Rectangle r = new Rectangle(rect);
		r.y -= 1;
		r.height += 1;
		// Skip empty areas.
		if (r.width > 0 && r.height > 0) {
			fillGradient(gr, r, Color.WHITE.getRGB(), roundedTabs 
					? 0x9CD4FF : Color.WHITE.getRGB(), SwingConstants.TOP);
		}
	}
	
	/**
	 * Shrinks by 1 px at the top and left so the fill does not paint over the grey outline drawn
	 * on those edges.
	 */
	private void drawInactiveTabFill(Graphics gr, Rectangle rect) {
		Rectangle r = new Rectangle(rect);
		r.x += 1;
		r.y += 1;
		r.width -= 1;
		r.height -= 1;
		if (r.width > 0 && r.height > 0) {
			fillGradient(gr, r, Color.WHITE.getRGB(), 0xDBDBDB, SwingConstants.TOP);
		}
	}
	
	private void drawTabOutline(Graphics g, Rectangle r)
	{
		g.setColor(BORDER_COLOR);
		g.drawLine(r.x, r.y, r.x + r.width, r.y);
		g.drawLine(r.x, r.y, r.x, r.y + r.height);
		g.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
	}
	
	/**
	 * Draws one line per pixel row (TOP/BOTTOM) or column (LEFT/RIGHT), stepping each color
	 * channel evenly. RIGHT and BOTTOM swap the ends, so rgb1 lands on the far side. Only the low
	 * 24 bits of each int are read, so alpha is ignored.
	 */
	private static void fillGradient(Graphics g, Rectangle r, int rgb1, int rgb2, int direction)
	{
		int order;
		if (direction == SwingConstants.RIGHT || direction == SwingConstants.BOTTOM) {
			order = -1;
		} else {
			order = 1;
		}
		int startRgb = order == 1 ? rgb1 : rgb2;
		int endRgb = order == -1 ? rgb1 : rgb2;
		
		float r1 = (float)((startRgb >> 16) & 255) / 255;
		float g1 = (float)((startRgb >> 8) & 255) / 255;
		float b1 = (float)(startRgb & 255) / 255;
		float r2 = (float)((endRgb >> 16) & 255) / 255;
		float g2 = (float)((endRgb >> 8) & 255) / 255;
		float b2 = (float)(endRgb & 255) / 255;
		
		boolean horizontal = direction == SwingConstants.RIGHT || direction == SwingConstants.LEFT;
		
		float length = (float)(horizontal ? r.width : r.height);
		float dr = ((r2 - r1) / length);
		float dg = ((g2 - g1) / length);
		float db = ((b2 - b1) / length);
  
		int start = horizontal ? r.x : r.y;
		int end = horizontal ? (r.x + r.width) : (r.y + r.height);
		
		// Each channel is stepped before drawing, so the first line is already one step in and the
		// last line reaches the end color exactly. Example: 10 rows from white to 0x9CD4FF move
		// red by (156/255 - 1)/10, about -0.039 per row. Zero length runs no iterations.
		for (int i = start; i < end; ++i) {
			r1 += dr;
			g1 += dg;
			b1 += db;
			g.setColor(new Color(r1, g1, b1));
			if (horizontal) {
				g.drawLine(i, r.y, i, r.y + r.height);
			} else {
				g.drawLine(r.x, i, r.x + r.width, i);
			}
		}
	}
	
	/**
	 * The color set here is used only by the BOTTOM and RIGHT plain fills. The TOP, LEFT and
	 * default cases draw gradients that set their own colors.
	 */
	protected void paintTabBackground(Graphics g, int tabPlacement,
			int tabIndex, int x, int y, int w, int h, boolean isSelected) 
	{
		Color backgroundColor = Color.white;
		if (!isSelected || backgroundColor == null) {
			g.setColor(tabPane.getBackgroundAt(tabIndex));
		} else {
			g.setColor(backgroundColor);
		}

		switch (tabPlacement) {
	      case SwingConstants.BOTTOM:
	        g.fillRect(x + 1, y, w - 3, h - 1);
	        break;
	      case SwingConstants.RIGHT:
	        g.fillRect(x, y + 1, w - 2, h - 3);
	        break;
	      case SwingConstants.LEFT:
	      case SwingConstants.TOP:
	      default:
	    	if (isSelected) {
	    		drawSelectedTabFill(g, new Rectangle(x, y, w, h));
	    	} else {
	    		drawInactiveTabFill(g, new Rectangle(x, y, w, h));
	    	}
	        break;
	    }
	}
	
	/**
	 * With rounded TOP tabs, the 6 px top inset leaves room for the 5 px gradient band painted by
	 * paintContentBorderTopEdge.
	 */
	protected Insets getContentBorderInsets(int tabPlacement) {
		if (tabPlacement == SwingConstants.TOP) {
			if (roundedTabs) {
				return new Insets(6, 0, 0, 0);
			} else {
				return new Insets(2, 0, 0, 0);
			}
		} else if (tabPlacement == SwingConstants.LEFT) {
			return new Insets(0, 6, 0, 0);
		} else {
			return super.getContentBorderInsets(tabPlacement);
		}
	}
	
	protected Insets getTabAreaInsets(int tabPlacement) {
		if (tabPlacement == SwingConstants.TOP) {
			return new Insets(7, 7, 0, 0);
		} else if (tabPlacement == SwingConstants.LEFT) {
			return new Insets(0, 0, 0, 1);
		} else {
			return super.getTabAreaInsets(tabPlacement);
		}
	}
	
	public void setRoundedTabs(boolean rounded) {
		roundedTabs = rounded;
	}
	
	/**
	 * Paints a 5 px blue gradient band with a short accent line at its left end. The band's top
	 * line is broken where the selected tab sits, so the tab looks joined to the content.
	 */
	protected void paintContentBorderTopEdge(Graphics g, int tabPlacement,
			int selectedIndex, int x, int y, int w, int h)
	{
		if (tabPlacement != SwingConstants.TOP || !roundedTabs) {
			return;
		}
		fillGradient(g, new Rectangle(x, y, w, 5), 0x9CD4FF, 0x7DC5FC, SwingConstants.TOP);
		g.setColor(ACCENT_COLOR);
		g.drawLine(x, y, x, y + 4);
		Rectangle selRect = selectedIndex < 0 ? null :
			getTabBounds(tabPane, selectedIndex);

		// This branch runs only when the selected tab reaches down to the border and its left edge
		// lies within the border's width.
		if (selRect != null && selRect.y + selRect.height + 1 >= y
				&& selRect.x >= x && selRect.x <= x + w) {
			g.drawLine(x, y, selRect.x - 1, y);
			// If the tab ends within 2 px of the right end, only a single point is drawn at x + w
			// - 2.
			if (selRect.x + selRect.width < x + w - 2) {
				g.drawLine(selRect.x + selRect.width, y, x + w - 2, y);
			} else {
				g.drawLine(x + w - 2, y, x + w - 2, y);
			}
		} else {
			g.drawLine(x, y, w, y);
		}
	}
	
	/**
	 * Both gradient ends are the same color, so this draws a flat 5 px BORDER_COLOR strip for LEFT
	 * placement.
	 */
	protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement,
			int selectedIndex, int x, int y, int w, int h)
	{
		if (tabPlacement == SwingConstants.LEFT) {
			fillGradient(g, new Rectangle(x, y, 5, h), BORDER_COLOR.getRGB(), BORDER_COLOR.getRGB(), SwingConstants.LEFT);
		}
	}
	
	/**
	 * Left empty, so no right content edge is drawn for any placement.
	 */
	protected void paintContentBorderRightEdge(Graphics g, int tabPlacement,
			int selectedIndex, int x, int y, int w, int h)
	{
	}
	
	protected LayoutManager createLayoutManager() {
		return new TabAreaLayout(this);
	}
	
	/**
	 * Tabs placed on the LEFT are made 10 px taller than the basic height.
	 */
	protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
		int result = super.calculateTabHeight(tabPlacement, tabIndex, fontHeight);
		if (tabPlacement == SwingConstants.LEFT) {
			result += 10;
		}
		return result;
	}

    static class TabAreaLayout extends BasicTabbedPaneUI.TabbedPaneLayout {
        final TabbedPaneUI owner;

        TabAreaLayout(TabbedPaneUI owner) {
            // TabbedPaneLayout is an inner class of BasicTabbedPaneUI, so it needs this enclosing
            // instance to be built.
            owner.super();
            this.owner = owner;
        }

        /**
         * Height takes only the selected component's size, while width takes the widest component
         * across all tabs, so the pane does not change width when the selection changes. Side
         * placements add the tab area's width and keep the height at least one tab tall; top and
         * bottom placements keep the width at least one tab wide and add the tab area height for
         * that width.
         */
        protected Dimension calculateSize(boolean minimum) {
            int tabPlacement = owner.tabPane.getTabPlacement();
            Insets insets = owner.tabPane.getInsets();
            Insets contentInsets = owner.getContentBorderInsets(tabPlacement);
            Insets tabAreaInsets = owner.getTabAreaInsets(tabPlacement);

            int height = contentInsets.top + contentInsets.bottom;
            int width = contentInsets.left + contentInsets.right;

            Component cmp = owner.tabPane.getSelectedComponent();
            if (cmp != null) {
                Dimension size = minimum ? cmp.getMinimumSize() : cmp.getPreferredSize();
                if (size != null) {
                    height += size.height;
                }
            }
            width += maxComponentWidth(minimum);

            switch (tabPlacement) {
            case SwingConstants.LEFT:
            case SwingConstants.RIGHT:
                height = Math.max(height, owner.calculateMaxTabHeight(tabPlacement) 
                                            + tabAreaInsets.top + tabAreaInsets.bottom);
                width += owner.calculateTabAreaWidth(tabPlacement, owner.tabPane.getTabRunCount(), 
                                            owner.calculateMaxTabWidth(tabPlacement));
                break;
            case SwingConstants.BOTTOM:
            case SwingConstants.TOP:
            default:
                // The width must be at least large enough for the widest tab.
                width = Math.max(width, owner.calculateMaxTabWidth(tabPlacement)
                                            + tabAreaInsets.left + tabAreaInsets.right);
                height += preferredTabAreaHeight(tabPlacement, width);
                break;
            }
            return new Dimension(width + insets.left + insets.right, height + insets.bottom + insets.top);
        }

        /**
         * Skips null components and null sizes, and returns 0 when there are no tabs.
         */
        private int maxComponentWidth(boolean minimum) {
            int maxWidth = 0;
            for (int index = 0; index < owner.tabPane.getTabCount(); index++) {
                Component component = owner.tabPane.getComponentAt(index);
                if (component != null) {
                    Dimension size = minimum ? component.getMinimumSize() : component.getPreferredSize();
                    if (size != null) {
                        maxWidth = Math.max(size.width, maxWidth);
                    }
                }
            }
            return maxWidth;
        }
    }
}
