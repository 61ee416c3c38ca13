package com.melrinia.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * Tracks mouse movements over the table, resolving the cell
 * of the first row under the pointer and showing its tooltip text.
 */
class MouseMotionHandler implements MouseMotionListener {
	final ExpandableTable owner;

	MouseMotionHandler(ExpandableTable owner) {
		this.owner = owner;
	}

	public void mouseDragged(MouseEvent e) {
	}
	
	public void mouseMoved(MouseEvent e) {
        Point pt = owner.locateCell(e.getPoint());
        // Only cells in row 0 give a tooltip; any other position clears it so a stale tooltip does
        // not linger.
        if (pt!=null && pt.y==0 && pt.x>=0) {
        	Vector headerRow = (Vector)owner.rows.get(pt.y);
        	if (headerRow!=null && pt.x<headerRow.size()) {
        		TableCell cell = (TableCell)headerRow.get(pt.x);
        		// Text comes from the cell's "tooltip" property; a null cell or a missing property
        		// clears the tooltip.
        		owner.setToolTipText(cell==null?null:(String)cell.getProperty("tooltip"));
        	} else {
        		owner.setToolTipText(null);
        	}
        } else {
			owner.setToolTipText(null);
        }
	}

}
