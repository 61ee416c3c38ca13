/*
 * Builds a scrollable table with one row per document, taking its columns from an XML layout
 * resource and its column names from columnNames. Subclasses fill in names, rows and extra
 * controls through the abstract hooks. The constructor loads localized resources, calls
 * initContent, stores the documents and then runs buildTable. With more than one document, the
 * first column stays as checkboxes with a header renderer and a summary label. Otherwise that
 * column is hidden and the first row is pre-checked.
 */
package com.melrinia.util;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.DefaultContent;
import com.melrinia.ui.AppContext2;
import com.melrinia.swing.table.DocumentTable;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

public abstract class BaseTablePanel extends JPanel
{
    protected static ResourceManager resources = ResourceManager.getInstance();
    protected DocumentTable table;
    protected Vector contents;

    protected final HashMap columnNames = new HashMap(6);
    protected JLabel summaryLabel;
    HeaderCheckBoxRenderer headerRenderer;

    public BaseTablePanel(Vector contents, boolean fullTable)
    {
        super (new BorderLayout());

        String locale = AppContext2.getInstance().getLocaleCode();
        String resPath = "rc/OtpInfoPanel_" + locale + ".properties";

        resources.loadResource(LoginDialog.class, "odip", resPath);

        // initContent runs before buildTable reads columnNames. It also runs inside this
        // superclass constructor, so subclass fields that have initializers are not yet assigned
        // when it runs.
        initContent();

        // contents must be set before buildTable, because buildTable iterates it to add one record
        // per document.
        this.contents = contents;
        buildTable(fullTable);
    }

    protected abstract void initContent();

    protected abstract String getLayoutName();

    protected abstract void addExtraControls(JPanel bottomPane);

    protected abstract String getSettingsKey();

    private void buildTable(boolean fullTable)
    {
        XmlElement layout;
        try {
            // A layout that fails to load is rethrown unchecked, so construction of the panel
            // fails.
            layout = CodecUtils.loadResource(getLayoutName(), getClass());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if(!fullTable)
            layout.removeNode(layout.selectNode("column[@ID=CLN_NAME]"));

        Vector xmlColumns = layout.getChildren();
        for(int i = 0; i < xmlColumns.size(); ++i) {
            XmlElement column = (XmlElement)xmlColumns.elementAt(i);
            // A column whose ID has no entry in columnNames gets a null NAME.
            column.setAttribute("NAME", columnNames.get(column.getAttribute("ID")));
        }

        ComponentEventBinder listener = new ComponentEventBinder("TABLE_ADAPTER");
        table = UiBuilder.createTable(layout, listener);

        JScrollPane scroller = new JScrollPane(table);
        add(scroller);

        JCheckBox box = (JCheckBox)listener.getComponent("C");
        box.addActionListener(new DocsCountListener(this));

        // Each element must be a DefaultContent or the cast fails; records keep the order of the
        // vector.
        Iterator docs = contents.iterator();
        while(docs.hasNext()) {
            DefaultContent doc = (DefaultContent)docs.next();
            table.addRecord(createRow(doc));
        }

        JPanel bottomPane = new JPanel(new BorderLayout());
        add(bottomPane, BorderLayout.SOUTH);

        bottomPane.add(new JSeparator(), BorderLayout.SOUTH);

        if(contents.size() > 1) {
            summaryLabel = new JLabel();
            summaryLabel.setHorizontalAlignment(SwingConstants.CENTER);
            bottomPane.add(summaryLabel);

            headerRenderer = new HeaderCheckBoxRenderer(this,
                                                        new OtherKeyAttribute(this));
            table.getColumnModel().getColumn(0).setHeaderRenderer(headerRenderer);
            // The returned index is not used here.
            getSelectorIndex();
        } else {
            addExtraControls(bottomPane);

            // This only removes the checkbox column from the column model. Each record's "C"
            // attribute is still there for getSelectedCodes.
            TableColumn col = table.getColumnModel().getColumn(0);
            table.getColumnModel().removeColumn(col);

            // With no documents there is no record 0 to pre-check.
            if(table.getAllRecords().length > 0)
                table.getAllRecords()[0].setAttribute("C", new Boolean(true));
        }
    }

    protected abstract int getSelectorIndex();

    protected abstract LabeledItem createRow(DefaultContent doc);

    public String getSelectedCodes()
    {
        String tokens = "";

        for(int i = 0; i < table.getAllRecords().length; ++i) {
            if(((Boolean)table.getAllRecords()[i].getAttribute("C")).booleanValue()) {
                // For records labelled A, B and C with only A and C checked, the result is "A;C;".
                // With nothing checked, it is an empty string.
                tokens += (table.getAllRecords()[i].getLabel() + ';');
            }
        }

        return tokens;
    }

    public int getRowCount()
    {
        return contents.size();
    }
}
