/*
 * Holds a named span from start to end together with the screen rectangles it currently covers, so
 * a point such as a mouse position can be tested against it.
 */
package com.melrinia.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

public class HighlightRange
{
    private String name;
    private int start;
    private int end;

    private Vector rectangles;

    final HighlightView owner;

    public HighlightRange( HighlightView owner, String name, int start, int end )
    {
        this.owner = owner;
        rectangles = new Vector();
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public String getName()
    {
        return name;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public void clearRectangles()
    {
        // A fresh list replaces the old one rather than emptying it, so contains sees only
        // rectangles added after this call.
        rectangles = new Vector();
    }

    public void addRectangle( Rectangle r ) { rectangles.addElement( r ); }

    public boolean contains( Point p )
    {
        for( Enumeration e = rectangles.elements(); e.hasMoreElements(); )
        {
            Rectangle r = (Rectangle)e.nextElement();
            if( r.contains( p ) )
                return true;
        }
        return false;
    }
}
