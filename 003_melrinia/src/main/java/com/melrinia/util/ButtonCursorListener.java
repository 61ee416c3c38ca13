/*
 * Adds cursor feedback to the inherited hover handling of an AbstractButton: a hand cursor while
 * the mouse is over it, and the default cursor after it leaves.
 */
package com.melrinia.util;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

public class ButtonCursorListener extends HoverCursorListener
{
    public ButtonCursorListener(AbstractButton button)
    {
        super(button);
    }
    
    public void mouseEntered(MouseEvent ev)
    {
        super.mouseEntered(ev);
        component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void mouseExited(MouseEvent ev)
    {
        super.mouseExited(ev);
        component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
