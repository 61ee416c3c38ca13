/*
 * Turns the lead selected row into an action event on the owning DocumentTable. The event's
 * command string is the value of that row's item in the owner's record model.
 */
package com.melrinia.swing.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

class RowSelectionAction extends AbstractAction {

    final DocumentTable owner;
    final ListSelectionModel selectionModel;

    RowSelectionAction(DocumentTable owner, ListSelectionModel model) {
        this.owner = owner;
        this.selectionModel = model;
    }

    public void actionPerformed(ActionEvent event) {
        int selectedRowIndex = this.selectionModel.getLeadSelectionIndex();

        // -1 means there is no lead row, so no event is fired.
        if (selectedRowIndex == -1) {
            return;
        }

        final com.melrinia.awtx.LabeledItem labeledItem = owner.getRecordModel().getItem(selectedRowIndex);
        // The cast requires every item's value to be a String.
        final String clientData = (String) labeledItem.getValue();
        owner.fireActionPerformed(
            new ActionEvent(owner, /*ActionEvent.ACTION_PERFORMED*/1001, clientData));
    }

}
