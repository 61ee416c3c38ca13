/*
 * A fixed 50 by 50 AWT canvas that draws a background image with a 16 by 16 icon chosen by the
 * selected index, or a single disabled image when disabled. Changing the enabled flag or the index
 * repaints only when the value actually changes. imageUpdate limits load-driven repaints to the
 * current icon and the disabled image.
 */
package com.melrinia.util;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.util.Hashtable;

public class ImageCanvas extends Canvas
{

    public static final int DEFAULT_WIDTH = 50;
    public static final int DEFAULT_HEIGHT = 50;
    public static final int ICON_WIDTH = 16;
    public static final int ICON_HEIGHT = 16;
    private Image backgroundImage;
    private Image disabledImage;
    /**
     * Keys are the decimal string of the index, so putIcon, paint and imageUpdate all go through
     * String.valueOf(index).
     */
    private Hashtable iconsByIndex = new Hashtable();
    /**
     * Starts at 0, and an index with no icon draws the background alone.
     */
    private int selectedIndex;
    private Point iconOffset;
    private boolean enabled;

    public ImageCanvas()
    {
        enabled = true;
        iconOffset = this.defaultIconOffset();
    }

    public void putIcon(int index, Image icon)
    {
        iconsByIndex.put(String.valueOf(index), icon);
    }

    @Override
    public void setEnabled(boolean _enabled)
    {
        if(enabled == _enabled)
        {
            return;
        } else
        {
            enabled = _enabled;
            repaint();
            return;
        }
    }

    public void setSelectedIndex(int index)
    {
        if(selectedIndex == index)
        {
            return;
        } else
        {
            selectedIndex = index;
            repaint();
            return;
        }
    }

    @Override
    public void paint(Graphics g)
    {
        if(!enabled)
        {
            g.drawImage(disabledImage, 0, 0, this);
        } else
        {
            g.drawImage(backgroundImage, 0, 0, this);
            Image icon = (Image)iconsByIndex.get(String.valueOf(selectedIndex));
            if(icon != null)
                g.drawImage(icon, iconOffset.x, iconOffset.y, this);
        }
    }

    private Point defaultIconOffset()
    {
        Point offset = new Point();
        offset.x = 34;
        offset.y = 34;
        // x stays 34 and y becomes 29, so a 16 by 16 icon spans 34 to 50 across and 29 to 45 down,
        // inside the 50 by 50 area.
        offset.y -= 5;
        return offset;
    }

    @Override
    public void update(Graphics g)
    {
        // Calling paint directly skips the clearing to the background colour that Component.update
        // does first.
        paint(g);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    @Override
    public Dimension getSize()
    {
        // Always reports 50 by 50, whatever bounds the layout gave the canvas.
        return new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public void setBackgroundImage(Image image)
    {
        backgroundImage = image;
    }

    public void setDisabledImage(Image image)
    {
        disabledImage = image;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
        if(img == iconsByIndex.get(String.valueOf(selectedIndex)) || img == disabledImage)
            return super.imageUpdate(img, infoflags, x, y, width, height);
        else
            return (infoflags & 0xa0) == 0;
    }
}
