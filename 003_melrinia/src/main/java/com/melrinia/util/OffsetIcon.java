/*
 * Wraps an icon and draws it shifted right and down by offsets, where a negative offset becomes
 * zero. The reported size grows by the offsets, so a 16x16 icon with offsets 4 and 2 reports
 * 20x18.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Обертывание иконки.
 * 
 */
public class OffsetIcon
    implements Icon
{
    private Icon icon;
    private int offsetX;
    private int offsetY;

    /**
     * Обертывание иконки.
     */
    public OffsetIcon( Icon icon, int offsetX, int offsetY )
    {
        this.icon = icon;
        this.offsetX = ( offsetX < 0 ? 0 : offsetX );
        this.offsetY = ( offsetY < 0 ? 0 : offsetY );
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     */
    public void paintIcon( Component c, Graphics g, int x, int y )
    {
        // The copy's origin moves to (x, y) and is clipped to this icon's size, so the inner icon
        // lands at the offsets inside it; dispose frees the copy.
        Graphics g2 = g.create( x, y, getIconWidth(), getIconHeight() );
        icon.paintIcon( c, g2, offsetX, offsetY );
        g2.dispose();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.Icon#getIconHeight()
     */
    public int getIconHeight()
    {
        return icon.getIconHeight() + offsetY;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.Icon#getIconWidth()
     */
    public int getIconWidth()
    {
        return icon.getIconWidth() + offsetX;
    }
}
