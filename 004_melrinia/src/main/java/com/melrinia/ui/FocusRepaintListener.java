/*
 * Repaints text components when they gain or lose focus, so focus-based borders or colors are
 * redrawn.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;

class FocusRepaintListener implements FocusListener {
	public void focusGained(FocusEvent e) {
		repaintTextComponent(e.getComponent());
	}

	public void focusLost(FocusEvent e) {
		repaintTextComponent(e.getComponent());
	}

	private void repaintTextComponent(Component c) {
		if (c instanceof JTextArea) {
			// A text area inside a JViewport is repainted through the viewport's parent, which is
			// the scroll pane when it sits in a JScrollPane, so the surrounding border updates
			// too; a text area outside a viewport is not repainted.
			if (c.getParent() instanceof JViewport) {
				c.getParent().getParent().repaint();
			}
		}
		else if (c instanceof JTextComponent) {
			((JTextComponent)c).repaint();
		}
	}
}
