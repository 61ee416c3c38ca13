/*
 * Swing button delegate on top of Metal. When the content area is filled, paint first draws a
 * two-band gradient box with a one-pixel border, then runs the Metal painting. The palette is
 * chosen by state: pressed and armed, rollover, normal or disabled, with a focus border colour
 * when the button owns focus. It also drops bold fonts, suppresses the focus ring and draws
 * disabled text in AppConfig's primary-1 colour. Text buttons are widened to a minimum size, while
 * the arrow-symbol labels keep their natural size.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.metal.MetalButtonUI;

public class NavigationButtonUI extends MetalButtonUI {

	/**
	 * Each component gets its own delegate instance.
	 */
	public static ComponentUI createUI(JComponent comp) {
		return new NavigationButtonUI();
	}
	
	@Override
	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// Rollover must be on for model.isRollover to change, which is what selects the rollover
		// palette. Not opaque lets the parent show around the box.
		b.setRolloverEnabled(true);
		b.setOpaque(false);
		if (b.getFont().isBold())
			b.setFont(b.getFont().deriveFont(Font.PLAIN));
	}
	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// With both fill and border on, nothing is drawn here because paint already chose the
		// pressed gradient. Otherwise only the text shift offset is set, so the label moves when
		// pressed.
		if ((b.isContentAreaFilled()) && (b.isBorderPainted())) {
		} else
			setTextShiftOffset();
	}
	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		if (b.isContentAreaFilled()) {
			ButtonModel model = b.getModel();
			Dimension size = b.getSize();
			Graphics2D g2d = (Graphics2D) g;
			Insets insets = b.getInsets();
			if (b.isEnabled()) {
				// Pressed needs armed too, so dragging off a held button shows the rollover or
				// normal palette.
				if (model.isPressed() && model.isArmed())
					drawGradientBox(g2d, size, insets, GRADIENTS[2],
							FOCUS_COLOR);
				else if (model.isRollover())
					drawGradientBox(g2d, size, insets, GRADIENTS[1],
							b.isFocusOwner() ? FOCUS_COLOR : BORDER_COLOR);
				else
					drawGradientBox(g2d, size, insets, GRADIENTS[0],
							b.isFocusOwner() ? FOCUS_COLOR : BORDER_COLOR);
			} else
				drawGradientBox(g2d, size, insets, GRADIENTS[3],
						DISABLED_BORDER_COLOR);
		}
		super.paint(g, c);
	}
	private void drawGradientBox(Graphics2D g2d, Dimension size,
			Insets insets, int[] grad, Color borderColor) {
		// The top band covers half the inner height. For example, height 25 with insets of 2 gives
		// an inner height of 21; 21 >> 1 is 10, so the band has y=2 and height 2+10-1=11. It is
		// filled with the first two palette entries.
		Rectangle r = new Rectangle(insets.left, insets.top, size.width
				- insets.right - insets.left, insets.top
				+ (size.height - insets.top - insets.bottom >> 1) - 1);
		SwingPainter.fillGradient(g2d, r, grad[0], grad[1], 0);
		// The second band starts at y=11 with height 10 and uses the last two entries.
		r.y = r.height;
		r.height--;
		SwingPainter.fillGradient(g2d, r, grad[2], grad[3], 0);
		g2d.setColor(borderColor);
		// The border spans the full inner height. Its width is r.width-1 because drawRect covers
		// width+1 pixels; a width of 80 with insets of 2 gives r.width 76 and a 75-wide rectangle.
		g2d.drawRect(insets.left, insets.top, r.width - 1, size.height
				- insets.top - insets.bottom - 1);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		Dimension d = super.getMinimumSize(c);
		return adjustSize(c, d);
	}
	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		return adjustSize(c, d);
	}
	/**
	 * Only a JButton qualifies, and only when it has non-blank text, that text is not one of
	 * SYMBOLS, and its border is painted. Such a button is raised to 70 wide and 21 plus its
	 * vertical insets high, then always gets 10 more width. For example, 50x18 with insets of 3
	 * becomes 80x27, and a 100-wide button becomes 110.
	 */
	private Dimension adjustSize(JComponent c, Dimension d) {
		if (c instanceof JButton) {
			JButton b = (JButton) c;
			String text = b.getText();
			if ((text != null) && (text.trim().length() > 0)
					&& (!isSymbol(text.trim())) && (b.isBorderPainted())) {
				if (d.width < MIN_WIDTH)
					d.width = MIN_WIDTH;
				if (d.height < MIN_HEIGHT + b.getInsets().top
						+ b.getInsets().bottom)
					d.height = MIN_HEIGHT + b.getInsets().top
							+ b.getInsets().bottom;
				d.width += 10;
			}
		}
		return d;
	}

	/**
	 * Matches the trimmed text exactly against each of the four arrow labels.
	 */
	private boolean isSymbol(String text) {
		for (int i = 0; i < SYMBOLS.length; i++)
			if (SYMBOLS[i].equals(text))
				return true;
		return false;
	}
	
	@Override
	protected void paintText(Graphics g, JComponent c, Rectangle textRect,
			String text) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		FontMetrics fm = g.getFontMetrics();
		// Enabled text uses the button foreground, and disabled text the current AppConfig
		// primary-1 colour. The text sits on the baseline at textRect.y plus the font ascent, with
		// the mnemonic underlined.
		if (model.isEnabled())
			g.setColor(b.getForeground());
		else
			g.setColor(AppConfig.getCurrent().getPrimary1());
		BasicGraphicsUtils.drawString(g, text, model.getMnemonic(),
				textRect.x, textRect.y + fm.getAscent());
	}

	/**
	 * Left empty so no focus rectangle is drawn; focus shows only through the border colour in
	 * paint.
	 */
	@Override
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
			Rectangle textRect, Rectangle iconRect) {
	}
	
	private static final int MIN_WIDTH = 70;
	private static final int MIN_HEIGHT = 21;
	private static final String[] SYMBOLS = new String[] {"<", "|<", ">", ">|"}; 
	private static final Color BORDER_COLOR = new Color(190, 190, 190);
	private static final Color DISABLED_BORDER_COLOR = new Color(208, 208, 208);
	private static final Color FOCUS_COLOR = new Color(118, 190, 241);
	/**
	 * Row order is fixed by paint, which reads 0 normal, 1 rollover, 2 pressed and 3 disabled.
	 * Each row holds four RGB values, two per band.
	 */
	private static final int[][] GRADIENTS = new int[][] {
			// normal
			new int[] { 0xffffff, 0xe2e2e2, 0xdadada, 0xfafafa },
			// rollover
			new int[] { 0xffffff, 0xd3e6ff, 0xc3dcff, 0xe3f3ff },
			// pressed
			new int[] { 0xffffff, 0x9fd5ff, 0x7dc5fc, 0xbae2ff },
			// disabled
			new int[] { 0xf2f2f2, 0xf2f2f2, 0xf2f2f2, 0xf2f2f2 } };
}
