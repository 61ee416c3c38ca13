/*
 * Updates the owner's tooltip as the mouse moves. It takes the "tooltip" attribute of the
 * AttributeHolder in the hovered cell, and only cells in row 0 count. A missing cell, another row,
 * or a column past the row's length clears the tooltip.
 */
package com.melrinia.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

class TooltipMouseMotionListener implements MouseMotionListener {

    final TooltipTarget owner;

    TooltipMouseMotionListener(TooltipTarget owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDragged(MouseEvent evt) {
    }

    @Override
    public void mouseMoved(MouseEvent evt) {
        Point p = owner.getCellAt(evt.getPoint());
        if (p == null || p.y != 0 || p.x < 0) {
            owner.setToolTipText(null);
            return;
        }

        Vector v = (Vector) owner.rows.get(p.y);
        // The column must fit the row's vector, so x=3 on a three-element row clears the tooltip.
        if (v == null || p.x >= v.size()) {
            owner.setToolTipText(null);
            return;
        }

        AttributeHolder lo = (AttributeHolder) v.get(p.x);
        owner.setToolTipText(lo == null ? null : (String) lo.getAttribute("tooltip"));
    }

}
