/*
 * Watches global AWT events while a calendar popup is visible and hides its window when the mouse
 * is pressed outside the popup's on-screen bounds, also removing the popup's click listener. It
 * sets the popup's trigger active only when the press lands on the trigger itself.
 */
package com.melrinia.ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

class OutsideClickListener implements AWTEventListener {

    final CalendarPopup popup;

    OutsideClickListener(CalendarPopup popup) {
        this.popup = popup;
    }

    public void eventDispatched(AWTEvent event) {
        if (this.popup.isVisible()) {
            // The event kind is the first comma-separated field of paramString, so only presses go
            // on to the bounds check, and presses on menu items are ignored.
            String[] eventLines = event.paramString().split(",");
            String eventID = eventLines[0];
            if ("MOUSE_PRESSED".equalsIgnoreCase(eventID)) {
                if (event.getSource() instanceof JMenuItem) {
                    return;
                }
                if (event.getSource() == this.popup.trigger) {
                    this.popup.trigger.setActive(true);
                } else {
                    this.popup.trigger.setActive(false);
                }
                Point calendarPoint = new Point();
                // The popup origin and the press point are both converted to screen coordinates,
                // because they belong to different components.
                SwingUtilities.convertPointToScreen(calendarPoint, this.popup);
                Rectangle calendarBounds = new Rectangle(calendarPoint, new Dimension(this.popup.getWidth(), this.popup.getHeight()));
                Point eventPoint = ((MouseEvent) event).getPoint();
                SwingUtilities.convertPointToScreen(eventPoint, ((MouseEvent) event).getComponent());
                if (!calendarBounds.contains(eventPoint)) {
                    this.popup.popupWindow.hide();
                    Toolkit.getDefaultToolkit().removeAWTEventListener(this.popup.clickListener);
                }
            }
        }
    }
}
