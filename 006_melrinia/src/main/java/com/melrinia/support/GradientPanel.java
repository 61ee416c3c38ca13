/*
 * Panel owned by a CalendarPopup that, when opaque, paints a vertical white-to-light-gray gradient
 * and then draws its normal content on top.
 */
package com.melrinia.support;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import com.melrinia.util.CalendarPopup;

class GradientPanel extends JPanel
{
	final CalendarPopup owner;

	GradientPanel(CalendarPopup owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A transparent panel keeps the default painting.
		if (!isOpaque()) {
			super.paintComponent(g);
			return;
		}
		Graphics2D g2d = (Graphics2D) g;
		int width = getWidth();
		int height = getHeight();
		Color top = Color.WHITE;
		Color bottom = Color.LIGHT_GRAY;
		g2d.setPaint(new GradientPaint(0.0F, 0.0F, top, 0.0F, height, bottom));
		g2d.fillRect(0, 0, width, height);
		// paint children over the gradient without the default background fill
		setOpaque(false);
		// Turning opacity off around the superclass call keeps it from covering the gradient, and
		// restoring it afterwards keeps the panel reporting itself as opaque.
		super.paintComponent(g);
		setOpaque(true);
	}
}
