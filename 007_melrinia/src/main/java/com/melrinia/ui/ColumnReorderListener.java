/*
 * Finishes a header drag or a column resize on mouse release. A dragged column is removed from the
 * item model and added again at its new view position, columnOrder is updated to match, and the
 * settings are saved when persistChanges is set. A draggedColumn of -1 means no drag is in
 * progress, and after a resize only the settings are saved.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumn;

class ColumnReorderListener extends MouseAdapter
{
    final BufferedTable table;

    ColumnReorderListener(BufferedTable table)
    {this.table=table;}


    public void mouseReleased(MouseEvent e)
    {
        if (table.draggedColumn != -1)
        {
            // The column at the dropped view index supplies the id; its current width is kept,
            // while title, format, alignment and tooltip come from the stored ColumnData.
            TableColumn col=(table.getColumnModel()).getColumn(table.
                    draggedColumn);
            String colId=
                    (table.getItemModel()).getColumnId(col.getModelIndex());
            ColumnData data=(ColumnData)(table.columnData.get(colId));
            table.getItemModel().removeColumn(colId);
            table.getItemModel().addColumn(colId,
                                                        data.getTitle(),
                                                        data.getFormat(),
                                                        data.getAlignment(),
                                                        col.getWidth(),
                                                        data.getTooltip(),
                                                        table.draggedColumn
                                                        );
            // colId is taken out of columnOrder and reinserted just after the id of the column now
            // to its left; for example, if that neighbour sits at index 4 in columnOrder, colId
            // goes to index 5, and a drop at position 0 inserts at 0.
            table.columnOrder.remove(colId);
            if (table.draggedColumn != 0)
                table.draggedColumn = table.columnOrder.indexOf(
                        (table.getItemModel()).
                        getColumnId(table.draggedColumn-1)
                    ) + 1;
            table.columnOrder.insertElementAt(colId, table.draggedColumn);
            if (table.persistChanges)
            {
                table.configStore.refresh();
                table.saveProperties();
            }
            // Reset so that the next release is not handled as another drag.
            table.draggedColumn= -1;
        }
        else if (table.resizing)
        {
            if (table.persistChanges) table.saveProperties();
            table.resizing = false;
        }
    }
}
