package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Column model built from a table layout (rc/letters_table.xml, rc/opers_table.xml): one
 * {@code <column ID= NAME= WIDTH= ALIGN= RESIZABLE= EDITABLE= VISIBLE= SORT=>} per column, in
 * model order. Hidden columns stay in the configured list but leave the view.
 */
public class ConfigColumnModel extends DefaultTableColumnModel {

    private final List<ConfigurableTableColumn> configColumns = new ArrayList<ConfigurableTableColumn>();
    private final List<TableColumn> sortColumns = new ArrayList<TableColumn>();

    public ConfigColumnModel(XmlElement table) {
        Enumeration columns = table.getChildren("column");
        int index = 0;
        while (columns.hasMoreElements()) {
            XmlElement c = (XmlElement) columns.nextElement();
            ConfigurableTableColumn column = new ConfigurableTableColumn(index++,
                    c.getAttribute("ID"), c.getAttribute("NAME", ""),
                    c.getIntAttribute("WIDTH", 75), alignment(c.getAttribute("ALIGN", "left")));
            column.setResizable(!"0".equals(c.getAttribute("RESIZABLE", "1")));
            column.setEditable("1".equals(c.getAttribute("EDITABLE", "0")));
            column.setSortOrder(c.getIntAttribute("SORT", ConfigurableTableColumn.SORT_NONE));
            column.setHidden("0".equals(c.getAttribute("VISIBLE", "1")));
            configColumns.add(column);
            if (column.getSortOrder() != ConfigurableTableColumn.SORT_NONE) {
                sortColumns.add(column);
            }
            if (!column.isHidden()) {
                addColumn(column);
            }
        }
    }

    private static int alignment(String align) {
        if ("right".equals(align)) {
            return SwingConstants.RIGHT;
        }
        return "center".equals(align) ? SwingConstants.CENTER : SwingConstants.LEFT;
    }

    /** Every configured column, shown or hidden, in model order. */
    public List<ConfigurableTableColumn> getConfigColumns() {
        return configColumns;
    }

    /** The identifier of the column at the given model index. */
    public String getIdentifierAt(int modelIndex) {
        return (String) configColumns.get(modelIndex).getIdentifier();
    }

    /** The columns the rows are sorted by, first key first; the header clicks edit this list. */
    public List<TableColumn> getLockedColumns() {
        return sortColumns;
    }

    /** Shows or hides the column with the given identifier. */
    public void setColumnVisible(String id, boolean visible) {
        for (ConfigurableTableColumn column : configColumns) {
            if (column.getIdentifier().equals(id) && column.isHidden() == visible) {
                column.setHidden(!visible);
                if (visible) {
                    addColumn(column);
                } else {
                    removeColumn(column);
                }
            }
        }
    }
}
