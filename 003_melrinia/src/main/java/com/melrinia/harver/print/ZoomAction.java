package com.melrinia.harver.print;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

/**
 * The preview's key bindings: Ctrl+plus and Ctrl+minus zoom around the mouse, Ctrl+equals
 * returns to 100%, Escape closes the window. The key is read from the event that triggered it.
 */
class ZoomAction extends AbstractAction {
    final PrintPreviewFrame frame;

    ZoomAction(PrintPreviewFrame frame) {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        AWTEvent current = EventQueue.getCurrentEvent();
        if (!(current instanceof KeyEvent)) return;
        switch (((KeyEvent) current).getKeyCode()) {
            case KeyEvent.VK_ADD:
                frame.zoomAroundMouse(1);
                break;
            case KeyEvent.VK_MINUS:
                frame.zoomAroundMouse(-1);
                break;
            case KeyEvent.VK_EQUALS:
                frame.setZoomPercent(100);
                break;
            case KeyEvent.VK_ESCAPE:
                frame.closeWindow();
                break;
        }
    }
}
