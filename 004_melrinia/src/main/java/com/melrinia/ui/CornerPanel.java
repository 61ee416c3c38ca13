package com.melrinia.ui;

import javax.swing.JPanel;

/**
 * Fills the corner of the totals row under the operations table's scroll bar with the window's
 * background.
 */
class CornerPanel extends JPanel {

    CornerPanel(OperationsFrame frame) {
        setBackground(frame.getContentPane().getBackground());
    }
}
