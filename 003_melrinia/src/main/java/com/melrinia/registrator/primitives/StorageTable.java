/*
 * Single-select table of key records with "Id" and "Name" columns, shown in a scroll pane and
 * driven by the field's name. For the import tables, loadValue fills rows from the file key
 * storage, isValid demands a selection, and saveValue writes the chosen record into client info.
 * Column widths come from settings filled by loadSettings and are applied on each load. A click
 * makes the first and second storage tables clear each other's selection, or refreshes the wizard
 * buttons for the import tables.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.file.FileStorage;
import com.melrinia.swing.table.DocumentTable;
import com.melrinia.util.XmlElement;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class StorageTable extends FormField implements MouseListener {
    private String idColumnName = "Id";
    private String nameColumnName = "Name";

    /**
     * Widths used when the columns are created. applyColumnWidths compares against them to skip
     * columns whose width is unchanged.
     */
    private int idColumnWidth = 80;
    private int nameColumnWidth = 170;

    protected DocumentTable table = new DocumentTable();
    protected JScrollPane scrollPane = new JScrollPane();

    /**
     * Maps each setting's NAME_COLUMN attribute to its VALUE, where a later entry with the same
     * name replaces an earlier one. The "id_key" and "alias" entries set column widths.
     */
    protected HashMap settings = new HashMap();

    public StorageTable() {
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setViewportView(table);
        scrollPane.setPreferredSize(new Dimension(300, 130));

        table.setMultiSelect(false);

        addColumns();
        table.addMouseListener(this);

    }

   public void setTableVisible(boolean visible) {
       scrollPane.setVisible(visible);
   }

    protected void addColumns() {
        table.addColumn(idColumnName, Scenario.getInstance().getLocalizedString("id_key"), "text", idColumnWidth, 2);
        table.addColumn(nameColumnName, Scenario.getInstance().getLocalizedString("alias"), "text", nameColumnWidth, 2);
    }

    private void applyColumnWidths() {
        int idWidth = 80;
        int nameWidth = 170;
        if (settings.get("id_key") != null)
            try {
                // A non-numeric value falls back to the default. For example, "120" gives 120 and
                // "wide" gives 80.
                idWidth = Integer.parseInt((String) settings.get("id_key"));
            } catch (NumberFormatException e) {
                idWidth = 80;
            }
        if (settings.get("alias") != null)
            try {
                nameWidth = Integer.parseInt((String) settings.get("alias"));
            } catch (NumberFormatException e) {
                nameWidth = 170;
            }

        // Only a width that differs from the creation width is sent to the table, so a setting of
        // "80" changes nothing.
        if (idWidth != idColumnWidth)
            table.setColumnWidth(idColumnName, idWidth);
        if (nameWidth != nameColumnWidth)
            table.setColumnWidth(nameColumnName, nameWidth);
    }

    public Object getValue2() {
        return null;
    }

    public void setValue(Object obj) {
        // Appends a row and keeps the existing ones, which is why loadValue clears first. The
        // argument must be a LabeledItem.
        table.addRecord((LabeledItem) obj);
    }

    public JComponent getComponent() {
        return scrollPane;
    }

    public void loadValue() {
        // Clearing first keeps repeated loads from duplicating rows.
        clearRows();

        applyColumnWidths();

        if (("ImportTable".equals(getName3()) || "ImportTokenTable".equals(getName3()))
                && KeyStorageHelper.getInstance().isFileStorageInited()) {
            FileStorage ks = KeyStorageHelper.getInstance().getFileStorage();

            // Names and ids are paired by position. The loop is driven by the name list, so the id
            // list needs at least as many entries.
            Enumeration e = (ks.getKeyNames()).elements();
            Enumeration ids = (ks.getStringKeyIds()).elements();

            while (e.hasMoreElements()) {
                LabeledItem ite = new LabeledItem("", "");
                ite.setAttribute("Name", e.nextElement());
                ite.setAttribute("Id", ids.nextElement());
                setValue(ite);
            }
        }
    }

    public void saveValue() {
        if ("ImportTable".equals(getName3())) {
            // Takes the first selected record, so it expects a selection to exist. isValid
            // requires one for this name.
            LabeledItem record = table.getSelectedRecords()[0];
            String name = (String) record.getAttribute("Name");
            RegistrationHelper.getClientInfo().setValue("key_alias", name, "String");
        } else if ("ImportTokenTable".equals(getName3())) {
            LabeledItem record = table.getSelectedRecords()[0];
            // Reads the record's "privateKey" attribute and stores it as the client's private key.
            PrivateKey privateKey = (PrivateKey) record.getAttribute("privateKey");
            RegistrationHelper.getClientInfo().setValue("private_key", privateKey, "PrivateKey");
        }
    }

    public void clearRows() {
        table.clearRows();
    }

    public boolean hasRows() {
        return table.getRowCount() > 0;
    }

    public boolean hasSelection() {
        LabeledItem[] selected = table.getSelectedRecords();
        return selected.length > 0;
    }

    public LabeledItem[] getSelectedRows() {
        return table.getSelectedRecords();
    }

    public void clearSelection2() {
        table.getSelectionModel().clearSelection();
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
        // Clicking either storage table clears the selection of the other, so any remaining
        // selection is in the clicked table.
        if ("FirstStorageTable".equals(getName3())) {
            StorageTable st = (StorageTable) getRegistry().getControl("SecondStorageTable");
            st.clearSelection2();
        } else if ("SecondStorageTable".equals(getName3())) {
            StorageTable st = (StorageTable) getRegistry().getControl("FirstStorageTable");
            st.clearSelection2();
        } else if ("ImportTable".equals(getName3()) || "ImportTokenTable".equals(getName3())) {
            // Lets the wizard re-evaluate its buttons after the selection changes.
            getRegistry().updateButtons();
        }
    }

    public void loadSettings(Enumeration params) {
        while (params.hasMoreElements()) {
            XmlElement p = (XmlElement) params.nextElement();
            settings.put(p.getAttribute("NAME_COLUMN"), p.getAttribute("VALUE"));
        }
    }

    /**
     * Import tables are valid only with a selected row, and every other table name is always
     * valid.
     */
    public boolean isValid() {
        if ("ImportTable".equals(getName3()) || "ImportTokenTable".equals(getName3()))
            return hasSelection();

        return true;
    }

}
