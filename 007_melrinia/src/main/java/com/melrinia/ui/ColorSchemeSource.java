/*
 * Tab pane UI that paints a single unwrapped row of fixed-height tabs as gradient strips, with no
 * borders, focus marks or content edges. The constructor takes the tab height from ithc and fills
 * three color sets: one for the selected tab, one for the hovered tab and one for the rest. Each
 * set holds four equal colors, so every gradient paints a flat color. installDefaults registers a
 * TabHoverListener for mouse and motion events, and paintTabBackground uses hover colors for the
 * tab whose index equals hoverTabIndex.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ColorSchemeSource extends BasicTabbedPaneUI
{
	private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);	
	private RowColors selectedColors;
	private RowColors normalColors;
	private RowColors hoverColors;
	private boolean showBottomLine = true;
	private Color lineColor = new Color(158, 158, 158);
	private Insets contentInsets = new Insets(10, 10, 10, 10);
	int lastTabIndex = -1;
	int tabHeight = 20;
	/**
	 * Pixels left uncovered between adjoining tab fills and above each fill.
	 */
	int tabGap = 2;
	/**
	 * -1 matches no tab index, so no tab gets hover colors until this changes.
	 */
	int hoverTabIndex = -1;

	public ColorSchemeSource(int rotate, int ithc)
	{
		tabHeight = ithc;
		selectedColors = new RowColors(this);
		selectedColors.stripedColor = new Color(158, 199, 240);
		selectedColors.evenSelectedColor = new Color(158, 199, 240);
		selectedColors.oddSelectedColor = new Color(158, 199, 240);
		selectedColors.focusedColor = new Color(158, 199, 240);
	
		normalColors = new RowColors(this);
		normalColors.stripedColor = new Color(255, 255, 255);
		normalColors.evenSelectedColor = new Color(255, 255, 255);
		normalColors.oddSelectedColor = new Color(255, 255, 255);
		normalColors.focusedColor = new Color(255, 255, 255);
		
		hoverColors = new RowColors(this);
		hoverColors.stripedColor = new Color(234, 234, 255);
		hoverColors.evenSelectedColor = new Color(234, 234, 255);
		hoverColors.oddSelectedColor = new Color(234, 234, 255);
		hoverColors.focusedColor = new Color(234, 234, 255);

		maxTabHeight = ithc;
		// Replaces the 10-pixel default insets with zero on every side.
		setContentInsets(0);
	}

	protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon,
			Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected)
	{
		iconRect.y = 0;
		iconRect.x = 0;
		textRect.y = 0;
		textRect.x = 0;
        // Only the caller's y is zeroed; the reassignment below makes a local copy shifted 10
        // pixels down, used just for this layout.
        tabRect.y = 0;
		tabRect = new Rectangle(tabRect.x, tabRect.y + 10, tabRect.width, tabRect.height);
		// 1, 0, 3, 0 are SwingConstants TOP, CENTER, BOTTOM, CENTER: the label sits at the top and
		// is centered across the tab, with the text below the icon; the gap of -5 pulls the text 5
		// pixels toward the icon.
		SwingUtilities.layoutCompoundLabel(tabPane, metrics, title, icon, 1, 0, 3, 0, tabRect, iconRect, textRect, -5);
	}

	public void setShowBottomLine(boolean show)
	{
		showBottomLine = show;
	}

	public void setContentInsets(Insets insets)
	{
		contentInsets = insets;
	}

	public void setContentInsets(int inset)
	{
		contentInsets = new Insets(inset, inset, inset, inset);
	}

	JTabbedPane getTabPane()
	{
		return tabPane;
	}

	public int getTabRunCount(JTabbedPane pane)
	{
		return 1;
	}

	protected void installDefaults()
	{
		super.installDefaults();
		TabHoverListener listener = new TabHoverListener(this);
		tabPane.addMouseListener(listener);
		tabPane.addMouseMotionListener(listener);
		tabAreaInsets = NO_INSETS;
		tabInsets = new Insets(0, 0, 0, 0);
	}

	protected boolean isTabsWrapped()
	{
		return false;
	}

	protected Insets getContentBorderInsets(int tabPlacement)
	{
		return contentInsets;
	}

	protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight)
	{
		return tabHeight;
	}

	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
	{
		// For example, a base width of 60 becomes 50, or 51 for tab 0.
		int width = super.calculateTabWidth(tabPlacement, tabIndex, metrics);
		width -= 10;
		if (tabIndex == 0)
			width++;
		return width;
	}

	protected int calculateMaxTabHeight(int tabPlacement)
	{
		return tabHeight;
	}

	protected void paintTabArea(Graphics graphics, int tabPlacement, int selectedIndex)
	{
		Graphics2D g2d = (Graphics2D) graphics;
		// With tabHeight 20, half is 9, so the top band covers rows 0 to 8 and the lower band
		// starts at row 9. The strip is painted before super.paintTabArea so the tabs draw over
		// it, and the line after it so the line stays on top.
		int half = (tabHeight / 2) - 1;
		g2d.setPaint(new GradientPaint(0.0F, 0.0F, normalColors.stripedColor, 0.0F, half, normalColors.evenSelectedColor));
		g2d.fillRect(0, 0, tabPane.getWidth(), half);
		g2d.setPaint(new GradientPaint(0.0F, half, normalColors.oddSelectedColor, 0.0F, tabHeight, normalColors.focusedColor));
		g2d.fillRect(0, half, tabPane.getWidth(), tabHeight);
		super.paintTabArea(graphics, tabPlacement, selectedIndex);
		if (showBottomLine)
		{
			g2d.setColor(lineColor);
			g2d.drawLine(0, tabHeight - 1, tabPane.getWidth(), tabHeight - 1);
		}
	}

	protected void paintTabBackground(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected)
	{
		Graphics2D g2d = (Graphics2D) graphics;
		Rectangle rectangle = rects[tabIndex];
		// Selection wins over hover, so a selected tab under the mouse keeps its selected colors.
		RowColors temp = isSelected ? selectedColors : (hoverTabIndex == tabIndex ? hoverColors : normalColors);
		int tabWidth = rectangle.width;
		int tabX = rectangle.x;
		int half = (tabHeight / 2) - 1;
		g2d.setPaint(new GradientPaint(tabX, 0.0F, temp.stripedColor, tabX, half, temp.evenSelectedColor));
		// Geometry comes from rects[tabIndex] and tabHeight, not from x, y, w, h; with tabX 0,
		// width 60, tabHeight 20 and tabGap 2, the fill covers x 2 to 59 and y 2 to 16.
		g2d.fillRect(tabX + tabGap, tabGap, tabWidth - tabGap, tabHeight - (tabGap * 2) - 1);
		if (showBottomLine)
		{
			g2d.setColor(lineColor);
			g2d.drawLine(rectangle.x, tabHeight - 1, rectangle.x + rectangle.width - 1, tabHeight - 1);
		}
	}

	protected void paintTabBorder(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected)
	{
	}

	protected void paintContentBorderTopEdge(Graphics graphics, int tabPlacement, int selectedIndex, int x, int y,
			int w, int h)
	{
	}

	protected void paintContentBorderRightEdge(Graphics graphics, int tabPlacement, int selectedIndex, int x, int y,
			int w, int h)
	{
	}

	protected void paintContentBorderLeftEdge(Graphics graphics, int tabPlacement, int selectedIndex, int x, int y,
			int w, int h)
	{
	}

	protected void paintContentBorderBottomEdge(Graphics graphics, int tabPlacement, int selectedIndex, int x, int y,
			int w, int h)
	{
	}

	protected void paintFocusIndicator(Graphics graphics, int tabPlacement, Rectangle tabRects[], int tabIndex,
			Rectangle iconRect, Rectangle textRect, boolean isSelected)
	{
	}

	/**
	 * Returning 0 keeps selected and unselected labels at the same vertical position.
	 */
	protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected)
	{
		return 0;
	}

}
