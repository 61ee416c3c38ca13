package com.melrinia.applet;

import com.melrinia.ui.TableCell;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

/**
 * Enter on a BufferedTable: fires an action whose command is the lead row's key.
 */
class SelectRowAction extends AbstractAction {
    final BufferedTable owner;
    final ListSelectionModel selectionModel;

    SelectRowAction(BufferedTable owner, ListSelectionModel selectionModel) {
        this.owner = owner;
        this.selectionModel = selectionModel;
    }

    public void actionPerformed(ActionEvent event) {
        // The lead index is the row that last had focus; -1 means none.
        int row = selectionModel.getLeadSelectionIndex();
        if (row == -1) {
            return;
        }
        TableCell item = owner.getItemModel().getRow(row);
        // The row's key must be a String, as for a double click (RowClickAdapter).
        owner.fireActionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, (String) item.getValue()));
    }
}
