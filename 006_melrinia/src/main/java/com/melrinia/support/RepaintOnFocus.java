/*
 * Repaints text components whenever they gain or lose focus, so focus-dependent painting is
 * refreshed.
 */
package com.melrinia.support;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;

class RepaintOnFocus implements FocusListener {
    @Override
    public void focusGained(FocusEvent e) {
        repaintFocused(e.getComponent());
    }

    @Override
    public void focusLost(FocusEvent e) {
        repaintFocused(e.getComponent());
    }

    private void repaintFocused(Component c) {
        // A text area or pane inside a JViewport repaints the viewport's parent, not just itself.
        // A text area outside a viewport is not repainted, and non-text components are ignored.
        if (c instanceof JTextArea || c instanceof JTextPane) {
            if (c.getParent() instanceof JViewport) {
                // repaint the component that holds the scrolling viewport
                c.getParent().getParent().repaint();
            }
        } else if (c instanceof JTextComponent) {
            c.repaint();
        }
    }
}
