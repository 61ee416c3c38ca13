/*
 * JLabel whose preferred and minimum sizes are the sizes Swing computes plus 6 pixels of height,
 * with width unchanged.
 */
package com.melrinia.ui;

import java.awt.Dimension;

import javax.swing.JLabel;

final class PaddedLabel extends JLabel
{
	PaddedLabel(String text)
	{
		super(text);
	}

	@Override
	public Dimension getPreferredSize()
	{
		return addPadding(super.getPreferredSize());
	}

	@Override
	public Dimension getMinimumSize()
	{
		return addPadding(super.getMinimumSize());
	}

	private final Dimension addPadding(Dimension d)
	{
		d.height += 6;
		return d;
	}
}
