/*
 * Tracks which tab of the owner's tab pane is under the mouse and repaints the tab strip when that
 * tab changes. Mouse moves and entries update the hover index, an exit repaints the whole pane,
 * and the other events are ignored.
 */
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
        owner.getTabPane().repaint();
    }

    private void updateHover(int x, int y) {
        updateTabUnderMouse(x, y);

        final int rolloverTab = owner.lastTabIndex;

        // A repaint happens only when the tab index changes, so moving within one tab causes none.
        if (rolloverTab != owner.hoverTabIndex) {
            owner.hoverTabIndex = rolloverTab;

            // The strip is inset by tabGap: width 400, gap 2 and tabHeight 24 give (2, 2, 398,
            // 19).
            final Rectangle tabRect = new Rectangle(0 + owner.tabGap, 0 + owner.tabGap,
                    owner.getTabPane().getWidth() - owner.tabGap,
                    owner.tabHeight - (owner.tabGap * 2) - 1);

            owner.getTabPane().repaint(tabRect);
        }
    }

    private void updateTabUnderMouse(int x, int y) {
        owner.lastTabIndex = owner.tabForCoordinate(owner.getTabPane(), x, y);
    }
}
