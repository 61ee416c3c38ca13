/*
 * Represents one named hit-test area made of any number of rectangles. Its order and depth are
 * fixed when it is built. A point hits the zone when it falls inside at least one of its
 * rectangles.
 */
package com.melrinia.awtx;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

public class HitZone 
{
    private String name;
    private int order;
    private int depth;
    private Vector regions;

    final ZoneHost owner;

    public HitZone(ZoneHost owner, String name, int order, int depth) {
        this.owner = owner;
        regions = new Vector();
        this.name = name;
        this.order = order;
        this.depth = depth;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Swaps in a new vector rather than emptying the old one, so an enumeration already taken from
     * the old vector keeps its elements.
     */
    public void clearRegions() {
        regions = new Vector();
    }

    public void addRegion(Rectangle region) {
        regions.addElement(region);
    }

    /**
     * Checks rectangles in the order they were added and stops at the first one that contains p;
     * with no regions the result is false.
     */
    public boolean contains(Point p) {
        for(Enumeration en = regions.elements(); en.hasMoreElements(); ) {
            Rectangle region = (Rectangle) en.nextElement();
            if (region.contains(p)) return true;
        }
        return false;
    }

}
