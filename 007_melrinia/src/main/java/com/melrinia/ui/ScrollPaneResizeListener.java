/*
 * Keeps a scroll pane's vertical scroll step proportional to the height of its viewed component on
 * each resize.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

final class ScrollPaneResizeListener extends ComponentAdapter {
    final JScrollPane pane;
				
	ScrollPaneResizeListener(JScrollPane pane) {
        super();
        this.pane = pane;
    }
				
	@Override
	public void componentResized(ComponentEvent event) {
        Component component = pane.getViewport().getView();
        if (component != null) {
			// scroll step follows the height of the viewed component
			int height = component.getHeight();
			JScrollBar scroller = pane.getVerticalScrollBar();
			// Integer division: a 1000-pixel view gives a step of 20, and a view under 50 pixels
			// gives 0.
			scroller.setUnitIncrement(height / 50);
		}
    }

}
