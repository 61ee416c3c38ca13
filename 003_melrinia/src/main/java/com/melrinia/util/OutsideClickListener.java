/*
 * Global AWT event listener that hides a visible calendar popup when the mouse is pressed outside
 * it, then removes the popup's stored event listener from the toolkit. Presses on menu items are
 * ignored, and every other press tells the popup's owner whether the owner itself was the source.
 */
package com.melrinia.util;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

class OutsideClickListener implements AWTEventListener {

    final CalendarPopup calendarPopup;

    OutsideClickListener(CalendarPopup p) {

        calendarPopup = p;
    }

    @Override
    public void eventDispatched(AWTEvent event) {

        // The event kind is read from the first comma-separated field of paramString.
        if (! (calendarPopup.isVisible() && "MOUSE_PRESSED".equalsIgnoreCase(event.paramString().split(",") [0])) ) {
            return;
        }

        //Do not apply popup hiding rule for JMenuItems
        if (event.getSource() instanceof JMenuItem) {
            return;
        }

        //если мэнш вызвал попап, а потом ткнул в датапикер,
        //то не надо убивать попап
        calendarPopup.owner.setOwnerClicked(event.getSource() == calendarPopup.owner);

        // Point (0,0) converted to screen coordinates is the popup's top-left corner; the current
        // pointer location, not the event's, is tested against the resulting rectangle.
        Point p = new Point();
        SwingUtilities.convertPointToScreen(p, calendarPopup);
        Rectangle calendarPopupRect = new Rectangle(p,
            new Dimension(calendarPopup.getWidth(), calendarPopup.getHeight()));

        PointerInfo info = MouseInfo.getPointerInfo();
        Point mouseLoc = info.getLocation();

        if (! calendarPopupRect.contains(mouseLoc)) {

            calendarPopup.popup.hide();

            Toolkit.getDefaultToolkit().removeAWTEventListener(calendarPopup.eventListener);
        }
    }
}
