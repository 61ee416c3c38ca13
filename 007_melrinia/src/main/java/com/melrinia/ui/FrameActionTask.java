package com.melrinia.ui;

import java.awt.Frame;

import javax.swing.JFrame;

/**
 * GuiHelper.invokeFrameAction's task on the event thread: shows the frame, restored if it was
 * iconified, in front of the others.
 */
final class FrameActionTask implements Runnable {
    private final JFrame frame;

    FrameActionTask(JFrame frame) {
        this.frame = frame;
    }

    public void run() {
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        }
        frame.setVisible(true);
        frame.toFront();
    }
}
