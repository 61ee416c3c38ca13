/*
 * Flips the selected flag of a DocumentSection or ReportNode when the left button clicks a cell in
 * column 0 of the table. It then fires a full data change on the model and puts the previous row
 * selection back.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CheckboxToggleListener extends MouseAdapter
{
    private final CheckTable table;
    final ImportDialog owner;

    public CheckboxToggleListener(ImportDialog owner, CheckTable table)
    {
        super();
        this.owner = owner;
        this.table = table;
    }

    public void mouseClicked(MouseEvent e)
    {
        if (e.getButton() != e.BUTTON1) return;
        int r=table.rowAtPoint(e.getPoint());
        int c = table.columnAtPoint(e.getPoint());
        Object o;
        if (0 == c)
        {
            GroupedTableModel model = (GroupedTableModel) table.getModel();
            o = model.getValueAt(r, c);
            // Any other cell value returns at once, so nothing is toggled and the model is not
            // refreshed.
            if (o instanceof DocumentSection)
                ((DocumentSection) o).setSelected(!
                                    ((DocumentSection) o).isSelected());
            else
            if (o instanceof ReportNode)
                ((ReportNode) o).setSelected(!((ReportNode) o).isSelected());
            else return;
            // The selected row is read before the refresh because a full data-change event clears
            // the table's selection.
            int selectedIndex = table.getSelectedRow();
            model.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(selectedIndex,
                                    selectedIndex);
        }
    }
}
