/*
 * Gives hover panels mouse feedback and makes them clickable. A click on an enabled panel asks the
 * reports panel to show the tab named after that component. Entering an enabled panel turns it
 * white with the hover border. Leaving restores the grey background and normal border, but not
 * while the panel is selected. Disabled panels ignore all three events.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

class HoverHighlightListener implements MouseListener {
    private ReportsPanel clickHandler;

    public HoverHighlightListener( ReportsPanel listenedContainer ) {
        this.clickHandler = listenedContainer;
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
        Component source = this.getEventComponent( e );
        if (!source.isEnabled()) {
            return;
        }
        clickHandler.showTab( source.getName() );
    }

    @Override
    public void mousePressed( MouseEvent e ) {
    }

    @Override
    public void mouseReleased( MouseEvent e ) {
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
        // The cast needs the event source, or a label's parent, to be a HoverPanel.
        HoverPanel source = (HoverPanel) this.getEventComponent( e );
        if (!source.isEnabled()) {
            return;
        }
        source.setBackground( Color.WHITE );
        source.setBorder( source.hoverBorder );
    }

    @Override
    public void mouseExited( MouseEvent e ) {
        HoverPanel source = (HoverPanel) this.getEventComponent( e );
        // A selected panel keeps its highlight so it still stands out after the pointer leaves.
        if (!source.isEnabled() || source.isSelected()) {
            return;
        }
        source.setBackground( new Color( 204, 204, 204 ) );
        source.setBorder( source.normalBorder );
    }

    /**
     * A mouse event on a label is redirected to its parent, so the label's container is the
     * component that reacts.
     */
    private Component getEventComponent( MouseEvent e ) {
        Component comp = (Component) e.getSource();
        if (comp instanceof JLabel) {
            comp = comp.getParent();
        }
        return comp;
    }
}
