/*
 * Swing tab look that replaces the basic tab painting with outlines and vertical gradients.
 * paintTabBackground fills each tab, paintTabBorder outlines it, and paintContentBorderTopEdge
 * draws a gradient strip under the tab row with a gap in its top line at the selected tab. Every
 * gradient goes through fillGradient, which draws one line per row or column. The extra insets and
 * the gradient strip apply only when tabs are on top; other placements fall back to the basic
 * insets and get flat fills.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class CustomTabbedPaneUI extends BasicTabbedPaneUI {
	private static final Color highlightColor = new Color(13816530);
	private static final Color borderColor = new Color(10209010);

	public CustomTabbedPaneUI() {
	}

	public static ComponentUI createUI(JComponent c) {
		return new CustomTabbedPaneUI();
	}

	/**
	 * Left empty so no focus rectangle is drawn on any tab.
	 */
	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle rects[], int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
	}

	/**
	 * The switch has only a default branch, so every placement gets the same choice: an outline
	 * for the selected tab and a lighter border for all others.
	 */
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		switch (tabPlacement) {
		default:
			if (isSelected)
				drawTabOutline(g, new Rectangle(x, y, w, h));
			else
				drawTabBorder(g, new Rectangle(x, y, w, h));
			return;
		}
	}

	/**
	 * Changes the rectangle it is given, so callers pass a fresh one. It grows the box one pixel
	 * to the left and two pixels up and draws the top, left and right sides with no bottom.
	 * Example: a tab at (10,20,50,18) becomes (9,18,51,20), giving a top line from (9,18) to
	 * (60,18) and sides down to y=38.
	 */
	private void drawTabOutline(Graphics g, Rectangle bounds) {
		g.setColor(borderColor);
		bounds.x--;
		bounds.y -= 2;
		bounds.width++;
		bounds.height += 2;
		g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
		g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
		g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
	}

	/**
	 * inset is zero, so only the vertical change applies: the fill starts one pixel higher and is
	 * one pixel taller. Fills whose width or height is zero or less are skipped.
	 */
	private void drawTabHighlight(Graphics g, Rectangle bounds) {
		int inset = 0;
		Rectangle r = new Rectangle();
		r.x = bounds.x;
		r.y = bounds.y;
		r.width = bounds.width;
		r.height = bounds.height;
		r.x -= inset;
		r.y--;
		r.height++;
		r.width += inset;
		if (r.width > 0 && r.height > 0)
			fillGradient(g, r, 0xffffff, 0x9cd4ff, 1);
	}

	/**
	 * Shrinks the fill by one pixel at the top and left, leaving room for the border. Example:
	 * (10,20,50,18) becomes (11,21,49,17).
	 */
	private void drawTabShade(Graphics g, Rectangle bounds) {
		Rectangle r = new Rectangle();
		r.x = bounds.x;
		r.y = bounds.y;
		r.width = bounds.width;
		r.height = bounds.height;
		r.x++;
		r.y++;
		r.width--;
		r.height--;
		if (r.width > 0 && r.height > 0)
			fillGradient(g, r, 0xffffff, 0xdbdbdb, 1);
	}

	/**
	 * Same three sides as drawTabOutline, but at the tab's own bounds with no growth.
	 */
	private void drawTabBorder(Graphics g, Rectangle bounds) {
		g.setColor(highlightColor);
		g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
		g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
		g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
	}

	/**
	 * Direction 1 (the only value used here) runs top to bottom, one horizontal line per row; 2 or
	 * 4 go by column instead, and 3 or 4 swap the two colors. Each channel is scaled to 0..1 and
	 * stepped by (to - from) / length. Each step is added before its line is drawn, so the first
	 * line is already one step past fromColor and the last equals toColor. Example: a channel
	 * going from 0.0 to 1.0 over height 4 draws 0.25, 0.5, 0.75 and 1.0.
	 */
	private static void fillGradient(Graphics g2D, Rectangle region, int dirFromColor, int dirToColor, int direction) {
		int directionSign = direction != 4 && direction != 3 ? 1 : -1;
		int fromColor = directionSign != 1 ? dirToColor : dirFromColor;
		int toColor = directionSign != -1 ? dirToColor : dirFromColor;
		float red1 = (float)(fromColor >> 16 & 0xff) / 255F;
		float green1 = (float)(fromColor >> 8 & 0xff) / 255F;
		float blue1 = (float)(fromColor & 0xff) / 255F;
		float red2 = (float)(toColor >> 16 & 0xff) / 255F;
		float green2 = (float)(toColor >> 8 & 0xff) / 255F;
		float blue2 = (float)(toColor & 0xff) / 255F;
		int byX = direction != 4 && direction != 2 ? 0 : 1;
		int offsetInDimension = byX == 0 ? region.height : region.width;
		float redStep = (red2 - red1) / (float)offsetInDimension;
		float greenStep = (green2 - green1) / (float)offsetInDimension;
		float blueStep = (blue2 - blue1) / (float)offsetInDimension;
		int endCoordinate = byX != 0 ? region.x + region.width : region.y + region.height;
		for (int i = byX != 0 ? region.x : region.y; i < endCoordinate; i++) {
			red1 += redStep;
			green1 += greenStep;
			blue1 += blueStep;
			g2D.setColor(new Color(red1, green1, blue1));
			if (byX != 0)
				g2D.drawLine(i, region.y, i, region.y + region.height);
			else
				g2D.drawLine(region.x, i, region.x + region.width, i);
		}

	}

	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		Color hc = Color.white;
		// hc is always white and never null, so selected tabs get white and others get their own
		// tab background. Under the default branch the gradient sets its own colors, so this color
		// only shows on the left, bottom and right placements.
		g.setColor(isSelected && hc != null ? hc : tabPane.getBackgroundAt(tabIndex));
		switch (tabPlacement) {
		// Left, bottom and right placements use flat fills with fixed insets. Every other placement
		// uses the gradient highlight for the selected tab and the gradient shade for the others.
		case LEFT:
			g.fillRect(x + 1, y + 1, w - 2, h - 3);
			break;

		case BOTTOM:
			g.fillRect(x + 1, y, w - 3, h - 1);
			break;

		case RIGHT:
			g.fillRect(x, y + 1, w - 2, h - 3);
			break;

		default:
			if (isSelected)
				drawTabHighlight(g, new Rectangle(x, y, w, h));
			else
				drawTabShade(g, new Rectangle(x, y, w, h));
			break;
		}
	}

	/**
	 * With tabs on top, the 6-pixel top inset leaves room for the 5-pixel gradient strip painted
	 * by paintContentBorderTopEdge.
	 */
	protected Insets getContentBorderInsets(int tabPlacement) {
		if (tabPlacement == TOP)
			return new Insets(6, 0, 0, 0);
		else
			return super.getContentBorderInsets(tabPlacement);
	}

	protected Insets getTabAreaInsets(int tabPlacement) {
		if (tabPlacement == TOP)
			return new Insets(7, 7, 0, 0);
		else
			return super.getTabAreaInsets(tabPlacement);
	}

	/**
	 * Draws a 5-pixel gradient strip along the top of the content area and a short left edge. The
	 * top line is left open under the selected tab, which makes that tab look joined to the
	 * content.
	 */
	protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
		if (tabPlacement == TOP) {
			fillGradient(g, new Rectangle(x, y, w, 5), 0x9cd4ff, 0x7dc5fc, 1);
			g.setColor(borderColor);
			g.drawLine(x, y, x, y + 4);
			Rectangle selRect = selectedIndex < 0 ? null : getTabBounds(tabPane, selectedIndex);
			// The gap is used only when the selected tab touches the content top and its left edge
			// lies within the content width. The line runs from x to just before the tab, then
			// resumes after the tab's right edge; if the tab reaches within 2 pixels of the right
			// end, only a single point is drawn there.
			if (selRect != null && selRect.y + selRect.height + 1 >= y && selRect.x >= x && selRect.x <= x + w) {
				g.drawLine(x, y, selRect.x - 1, y);
				if (selRect.x + selRect.width < (x + w) - 2) {
					g.drawLine(selRect.x + selRect.width, y, (x + w) - 2, y);
				}
				else {
					g.drawLine((x + w) - 2, y, (x + w) - 2, y);
				}
			}
			else {
				g.drawLine(x, y, w, y);
			}
		}
	}

	/**
	 * The left and right content edges are left empty; the bottom edge uses the basic painting.
	 */
	protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
	}

	protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
	}

}
