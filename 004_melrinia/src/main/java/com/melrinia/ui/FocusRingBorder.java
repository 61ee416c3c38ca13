package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * Border for text based components, which additionally draws
 * a focus glow when the component owns focus.
 */
public class FocusRingBorder extends BaseBorder implements UIResource
{
	/**
	 * Paints the border and, when the component has focus, a glow around it.
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
	{
		super.paintBorder(c, g, x, y, w, h);
		// Draw glowing border only for the focused component
		if(c.isFocusOwner())
			SwingPainter.drawFocusRing(g, new Rectangle(x, y, w + 1, h + 1), true);
	}

	/**
	 * Overriden method to provide decription when border for text based
	 * component is enabled/disabled, depending on how text component is
	 * enabled/disabled - text components may be enabled but not editable 
	 */
	@Override
	protected boolean isBorderActive(Component c)
	{ 
		// A text component that is enabled but read-only is drawn like a disabled one.
		return c.isEnabled() &&
			(!(c instanceof JTextComponent) || 
			  ((JTextComponent)c).isEditable()); 
	}
}
