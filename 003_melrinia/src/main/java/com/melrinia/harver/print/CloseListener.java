package com.melrinia.harver.print;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the preview window when the user closes it (the frame itself does nothing on close).
 */
class CloseListener extends WindowAdapter {
    final PrintPreviewFrame frame;

    CloseListener(PrintPreviewFrame frame) {
        this.frame = frame;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        frame.closeWindow();
    }
}
