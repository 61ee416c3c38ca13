/*
 * Keeps the close button overlay's hover state in step with the pointer: each move sets the hover
 * flag and picks the hover or normal image from the overlay's bounds, then repaints it.
 */
package com.melrinia.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class CloseMotionListener extends MouseMotionAdapter {

    final CloseButtonOverlay owner;

    CloseMotionListener(CloseButtonOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (owner.bounds.contains(e.getPoint())) {
            owner.hovered = true;
            owner.currentImage = owner.closeHoverImage;
        } else {
            owner.hovered = false;
            owner.currentImage = owner.closeImage;
        }
        owner.repaint();
    }
}
