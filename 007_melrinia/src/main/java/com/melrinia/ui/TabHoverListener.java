package com.melrinia.ui;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class TabHoverListener implements MouseListener, MouseMotionListener {
    final ColorSchemeSource owner;

    TabHoverListener(ColorSchemeSource owner) {
        this.owner = owner;
    }

    public void mouseDragged(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
        updateHover(event.getX(), event.getY());
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
        updateHover(event.getX(), event.getY());
    }

    public void mouseExited(MouseEvent event) {
        owner.tabPane.repaint();
    }

    private void updateHover(int x, int y) {
        updateTabUnderMouse(x, y);

        final int rolloverTab = owner.tabUnderMouse;

        if (rolloverTab != owner.hoverTab) {
            owner.hoverTab = rolloverTab;

            final Rectangle tabRect = new Rectangle(0 + owner.borderWidth, 0 + owner.borderWidth,
                    owner.tabPane.getWidth() - owner.borderWidth,
                    owner.tabAreaHeight - (owner.borderWidth * 2) - 1);

            owner.tabPane.repaint(tabRect);
        }
    }

    private void updateTabUnderMouse(int x, int y) {
        owner.tabUnderMouse = owner.tabForCoordinate(owner.tabPane, x, y);
    }
}
