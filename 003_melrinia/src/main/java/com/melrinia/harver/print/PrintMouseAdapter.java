/*
 * Passes mouse input to a preview frame: each click calls its zoomAroundMouse with 1 or -1, and
 * each press stores the pointer's screen position in the frame's lastX and lastY fields.
 */
package com.melrinia.harver.print;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PrintMouseAdapter extends MouseAdapter
{
    final PrintPreviewFrame view;

    PrintMouseAdapter(PrintPreviewFrame view) {
        super();
        this.view = view;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The left button passes 1, and any other button passes -1.
        view.zoomAroundMouse( e.getButton() == MouseEvent.BUTTON1 ? 1 : -1 );
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Adding the component's screen location to the event's local coordinates gives screen
        // coordinates.
        view.lastX = (int) (e.getComponent().getLocationOnScreen().getX() + e.getX());
        view.lastY = (int) (e.getComponent().getLocationOnScreen().getY() + e.getY());
    }

}
