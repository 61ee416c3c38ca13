/*
 * Keeps a BufferedTable in step with its column model: added editable columns get a top-aligned
 * header renderer, margin changes copy every column width into the item model and set
 * widthsChanged, and real moves record their target index in movedColumn.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

class ColumnListener implements TableColumnModelListener {
    
	final BufferedTable table;
    
	ColumnListener(final BufferedTable table) {
        this.table=table;
        }
    
    public void columnAdded(TableColumnModelEvent e) {
        // The same toIndex both asks the item model about editability and fetches the view column,
        // so both must index columns alike.
        if (table.getItemModel().isEditableColumn(e.getToIndex())) {
            final TableColumn column=table.getColumnModel().getColumn(e.getToIndex());
            ColumnHeaderRenderer renderer=new ColumnHeaderRenderer(table.getTableHeader());
            ComponentAlignment.setTopAlign(renderer);
            column.setHeaderRenderer(renderer);
            }
        }
    
    public void columnRemoved(TableColumnModelEvent e) {}
    
    public void columnMarginChanged(ChangeEvent e) {
        // Sync the vector of columns width with current TableColumnModel instance
        for (int i = 0; i < table.getItemModel().getColumnCount(); i++) {
            // Loops up to the item model's column count, so the column model needs at least that
            // many columns or getColumn throws.
            table.getItemModel().setColumnWidth(i, table.getColumnModel().getColumn(i).getWidth());
            }
        table.widthsChanged = true;
        }
    
    public void columnMoved(TableColumnModelEvent e) {
        if (e.getFromIndex() != e.getToIndex()) {
            table.movedColumn = e.getToIndex();
            }
        }
    
    public void columnSelectionChanged(ListSelectionEvent e) {}
    
    }
