/*
 * Forwards every mouse event to an optional delegate, and on enter and exit also switches the
 * source component's cursor to a hand and back to the default. The delegate runs first. A null
 * delegate leaves only the cursor change, and sources that are not JComponents get no cursor
 * change.
 */
package com.melrinia.util;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public final class HoverCursorMouseListener implements MouseListener
{
    private MouseListener delegate;

    public HoverCursorMouseListener(final MouseListener a_delegate)
    {
        // May be null; every callback checks it before forwarding.
        delegate = a_delegate;
    }

    public void mouseClicked(final MouseEvent ev)
    {
        if (delegate != null)
            delegate.mouseClicked(ev);
    }

    public void mouseEntered(MouseEvent ev)
    {
        if (delegate != null)
            delegate.mouseEntered(ev);

        Object source = ev.getSource();
        if (source instanceof JComponent)
            ((JComponent)source).setCursor(
                Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void mouseExited(MouseEvent ev)
    {
        if (delegate != null)
            delegate.mouseExited(ev);

        Object source = ev.getSource();
        if (source instanceof JComponent)
            ((JComponent)source).setCursor(Cursor.getDefaultCursor());
    }

    public void mousePressed(MouseEvent ev)
    {
        if (delegate != null)
            delegate.mousePressed(ev);
    }

    public void mouseReleased(MouseEvent ev)
    {
        if (delegate != null)
            delegate.mouseReleased(ev);
    }
}
