package com.melrinia.awtx;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class HitZone describes a rectangle region in component.
 *
 */
public class HitZone {

    // Instance attributes
    // -----------------------------------------------------------------------------------------------
    /** Name */
    private String name;

    /** Hit zone location in component */
    private int column, row;

    /** List of rectangles that form hit zone */
    private Vector rectangles;

    final RichTextLabel owner;

    // Constructor
    // -----------------------------------------------------------------------------------------------
    /**
     * Creates a new empty hit zone.
     */
    public HitZone(RichTextLabel owner, String name, int x, int y) {
        this.owner = owner;
        rectangles = new Vector();
        this.name = name; this.column = x; this.row = y;
    }

    // Public methods
    // -----------------------------------------------------------------------------------------------
    public String getName() {
        return name;
    }

    /**
     * Get column number of hit zone start location in component.
     */
    public int getColumn() {
        return column;
    }

    /**
     * Get row number of hit zone start location in component.
     */
    public int getRow() {
        return row;
    }

    /**
     * Clear hit zone.
     */
    public void clear() {
        // A new Vector replaces the list, so an Enumeration already taken keeps seeing the old
        // rectangles.
        rectangles = new Vector();
    }

    /**
     * Add a rectangle to a hit zone.
     */
    public void addRectangle(Rectangle rect) {
        rectangles.addElement(rect);
    }

    /**
     * Check if hit zone contains point.
     */
    public boolean contains2(Point point) {
        // A point inside any of the rectangles counts as a hit; an empty zone never matches.
        for (Enumeration e = rectangles.elements(); e.hasMoreElements(); )
            if (((Rectangle) e.nextElement()).contains(point))
                return true;
        return false;
    }

}
