/*
 * On each action, recounts the owner's selected recipients and reports the count as a "docsCount"
 * property change. It ticks the select-all box only when every recipient is selected, then
 * repaints the table header.
 */
package com.melrinia.support;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectAllListener implements ActionListener {

    final RecipientsPanel owner;

    SelectAllListener(final RecipientsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        int selectedCount = owner.countSelected();
        owner.firePropertyChange("docsCount", -1, selectedCount);
        owner.selectAllBox.setSelected(selectedCount == owner.recipients.size());
        owner.recipientTable.getTableHeader().repaint();
    }
}
