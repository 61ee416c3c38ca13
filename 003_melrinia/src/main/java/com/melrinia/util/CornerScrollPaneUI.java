/*
 * Metal scroll pane look that turns on the divider of both scroll bars and puts a light grey panel
 * in the lower-right corner, then restores the previous corner component when it is removed.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollPaneUI;

public class CornerScrollPaneUI extends MetalScrollPaneUI
{
	private Component savedCorner;

	public static ComponentUI createUI(JComponent x)
	{
		return new CornerScrollPaneUI();
	}

	@Override
	public void installUI(JComponent c)
	{
		super.installUI(c);
		// Both scroll bar UIs are cast to FlatScrollBarUI below, so panes whose scroll bars use
		// another UI throw ClassCastException.
		JScrollPane pane = (JScrollPane) c;
		// Saved after super.installUI so uninstallUI can put back whatever corner was there,
		// possibly null.
		savedCorner = pane.getCorner(JScrollPane.LOWER_RIGHT_CORNER);

		((FlatScrollBarUI) pane.getHorizontalScrollBar().getUI()).setDividerVisible(true);
		((FlatScrollBarUI) pane.getVerticalScrollBar().getUI()).setDividerVisible(true);

		JPanel cornerComponent = new CounterBorderPanel(this);
		cornerComponent.setBackground(new Color(0xEEEEEE));
		pane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, cornerComponent);
	}

	@Override
	public void uninstallUI(JComponent c)
	{
		super.uninstallUI(c);
		((JScrollPane) c).setCorner(JScrollPane.LOWER_RIGHT_CORNER, savedCorner);
	}

}
