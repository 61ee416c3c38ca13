/*
 * Mouse listener that turns a menu panel's caption and text labels black while the pointer is over
 * it. It restores the look-and-feel menu foreground when the pointer leaves or a button is
 * released. A disabled panel's colours are never changed.
 */
package com.melrinia.ui;

import com.melrinia.util.MelriniaLookAndFeel;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LinkHoverListener extends MouseAdapter {
    final MenuPanel menuPanel;

    LinkHoverListener(MenuPanel menuPanel) {
        this.menuPanel = menuPanel;
    }

    public void mouseEntered(MouseEvent mouseEvent) {
        if (this.menuPanel.isEnabled()) {
            menuPanel.captionLabel.setForeground(Color.BLACK);
            menuPanel.textLabel.setForeground(Color.BLACK);
        }
    }

    public void mouseExited(MouseEvent mouseEvent) {
        updateColors();
    }

    /**
     * Restoring on release means the labels go back to the menu colour after a click even while
     * the pointer is still over the panel.
     */
    public void mouseReleased(MouseEvent mouseEvent) {
        updateColors();
    }

    private final void updateColors() {
        if (this.menuPanel.isEnabled()) {
            this.menuPanel.captionLabel.setForeground(MelriniaLookAndFeel.getMenuForeground());
            this.menuPanel.textLabel.setForeground(MelriniaLookAndFeel.getMenuForeground());
        }
    }
}
