package com.melrinia.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the selected letter's text and attachments below the list and marks the letter read.
 */
class MessageSelectionListener implements ListSelectionListener {

    final LettersFrame frame;

    MessageSelectionListener(LettersFrame frame) {
        this.frame = frame;
    }

    public void valueChanged(ListSelectionEvent e) {
        int row = frame.table.getSelectedRow();
        if (e.getValueIsAdjusting() || row == -1) {
            return;
        }
        LetterRecord letter = (LetterRecord) ((LettersTableModel) frame.table.getModel()).getRow(row);
        frame.bodyPane.setContentType(letter.isFormatted() ? "text/html" : "text/plain");
        frame.bodyPane.setText(letter.getBody());
        frame.bodyPane.setCaretPosition(0);
        frame.attachmentsArea.setText(letter.getAttachmentNames());
        letter.markRead();
        frame.table.repaint();
    }
}
