/*
 * Manages a popup of check items, one per known column, that shows or hides columns of a buffered
 * table. showPopup builds the menu on first use and toggles it on later calls. Toggle requests are
 * queued onto the Swing event thread and carried out by applyColumnToggle, which edits the row
 * model, records the column's enabled flag and saves the table properties. columnIds gives the
 * full column order, and columnData maps each id to its ActionInfo.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ColumnMenu {
    private JPopupMenu popupMenu;
    private ItemListener itemListener;
    BufferedTable model;
    /**
     * Maps a column id to its ActionInfo; ids with no entry are skipped both in the menu and in
     * the neighbour search.
     */
    Hashtable columnData;
    /**
     * Ordered ids of all columns, visible or not; this order sets both the menu order and where a
     * shown column is placed.
     */
    private Vector columnIds;
    private RowTableModel itemModel;

    public ColumnMenu(BufferedTable table) {
        model = table;
        itemModel = table.getItemModel();
        columnData = table.getColumnData();
        columnIds = table.getcolumnIds();
    }

    /**
     * A second call while the popup is visible only hides it. Otherwise the popup's right edge is
     * lined up with the component's right edge.
     */
    public void showPopup(Component component, int y) {
        if (popupMenu != null) {
            if (popupMenu.isVisible()) {
                popupMenu.setVisible(false);
                return;
            }
        } else {
            popupMenu = new JPopupMenu();
            itemListener = new SelectionListener(this);
            // rebuildMenu does nothing while popupMenu is null, so it must run after the
            // assignment above.
            rebuildMenu();
        }
        Dimension preferredSize = popupMenu.getPreferredSize();
        popupMenu.show(component, component.getWidth() - preferredSize.width, y);
    }

    public void scheduleColumnToggle(final String s, final boolean b) {
        SwingUtilities.invokeLater(new ColumnToggleTask(this, s, b));
    }

    /**
     * A shown column goes beside its nearest enabled neighbour in columnIds order, checking
     * forward before backward at each distance. For example, with ids A B C and only C visible,
     * showing A checks A, then B, then C, and inserts at C's model index, which places A just
     * before C.
     */
    void applyColumnToggle(final ActionInfo column, boolean visible) {
        if (visible) {
            int columnCount = this.columnData.size();
            final int index = this.columnIds.indexOf(column.getName());
            int insertIndex;
            int forward = index;
            int backward = forward;
            // search outward for the nearest visible column to place the shown column beside
            while (true) {
                // Both probes have run off the ends, so no column is enabled, and the shown column
                // goes first.
                if (forward >= columnCount && backward < 0) {
                    insertIndex = 0;
                    break;
                }
                if (forward >= 0 && forward < columnCount) {
                    final String nextId = (String) this.columnIds.get(forward);
                    final ActionInfo nextColumn = (ActionInfo) this.columnData.get(nextId);
                    if (nextColumn != null && nextColumn.isEnabled()) {
                        insertIndex = this.itemModel.indexOfProperty(nextId);
                        break;
                    }
                }
                if (backward >= 0 && backward < columnCount) {
                    final String prevId = (String) this.columnIds.get(backward);
                    final ActionInfo prevColumn = (ActionInfo) this.columnData.get(prevId);
                    if (prevColumn != null && prevColumn.isEnabled()) {
                        // Adding one places the column after a visible left neighbour instead of
                        // before it.
                        insertIndex = this.itemModel.indexOfProperty(prevId) + 1;
                        break;
                    }
                }
                ++forward;
                --backward;
            }
            this.itemModel.addColumnAt(column.getName(), column.getTitle(), column.getTooltip(), column.getIcon(), column.getMnemonic(), column.getKeyCode(), insertIndex);

        } else {
            model.getItemModel().removeColumn(column.getName());
        }
        // The flag is set only after the model change, so the search above does not treat this
        // column as its own visible neighbour.
        column.setEnabled(visible);
        this.model.saveProperties();
    }

    public void rebuildMenu() {
        if (popupMenu != null) {
            popupMenu.removeAll();
            for (Iterator iterator = columnIds.iterator(); iterator.hasNext();) {
                ActionInfo item = (ActionInfo) columnData.get(iterator.next());
                if (item != null) {
                    CheckItem checkItem = new CheckItem(item);
                    // Every item shares one listener, so selection changes all go through
                    // SelectionListener.
                    checkItem.addItemListener(itemListener);
                    checkItem.setUI(new CheckItemUi());
                    popupMenu.add(checkItem);
                }
            }
        }
    }
}
