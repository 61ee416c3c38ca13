/*
 * Form field that shows account rows in a scrollable DocumentTable and moves them to and from
 * Scenario's key contents. loadValue turns each stored content into a row through addRow, which
 * rejects duplicates. saveValue turns every row back into a DefaultContent, storing the first
 * column as an item object. Subclasses change the columns, the storage, the duplicate rule and the
 * handling of an empty table through the protected hooks.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.swing.table.DocumentTable;
import com.melrinia.awtx.LabeledItem;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class AccountsTable extends FormField {
	protected String columnKeys[];

	protected String columnTitles[];

	protected int columnWidths[];

	protected DocumentTable table;

	protected JScrollPane scrollPane;

	public AccountsTable() {
		table = new DocumentTable();
		scrollPane = new JScrollPane();
		// initColumns must run before the width sum and the column creation below, since both read
		// the arrays it fills.
		initColumns();
		int i = 0;
		// The preferred width is the sum of the column widths: 80 + 170 + 50 = 300 pixels, with a
		// height of 130.
		for(int j = 0; j < columnWidths.length; j++)
			i += columnWidths[j];

		// 31 is ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER.
		scrollPane.setHorizontalScrollBarPolicy(31);
		scrollPane.setViewportView(table);
		scrollPane.setPreferredSize(new Dimension(i, 130));
		for(int k = 0; k < columnKeys.length; k++) {
			table.addColumn(columnKeys[k], Scenario.getInstance().getLocalizedString(columnTitles[k]), "text", columnWidths[k], 2);
		}

	}

	protected void initColumns() {
		columnKeys = (new String[] { "1", "2", "4"});
		columnTitles = (new String[] { "mfo", "acc", "curr"});
		columnWidths = (new int[] { 80, 170, 50});
	}

	public void saveValue() {
		LabeledItem records[] = table.getAllRecords();
		if(records.length == 0)
			onEmptyTable();
		DefaultContent contents[] = new DefaultContent[records.length];
		for(int i = 0; i < records.length; i++) {
			DefaultContent document = new DefaultContent(getName3());
			// The first column keeps its attribute object as an "XItem" entry; the other columns
			// are cast to String.
			document.add(columnKeys[0], records[i].getAttribute(columnKeys[0]), "XItem");
			for(int j = 1; j < columnKeys.length; j++)
				document.add(columnKeys[j], (String) records[i].getAttribute(columnKeys[j]));

			contents[i] = document;
		}

		submitContents(contents);
	}

	protected void onEmptyTable() {
		WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error_attention"), Scenario.getInstance().getLocalizedString("empty_acc_table"));
		throw new IllegalArgumentException("empty_acc_table");
	}

	protected void submitContents(DefaultContent contents[]) {
		Scenario.getInstance().setKeyContents(contents);
	}

	public void loadValue() {
		DefaultContent contents[] = loadContents();
		// A null from loadContents leaves the table as it is.
		if(contents == null)
			return;
		for(int i = 0; i < contents.length; i++) {
			Object objects[] = new Object[columnKeys.length];
			for(int j = 0; j < columnKeys.length; j++)
				objects[j] = contents[i].getFieldValue(columnKeys[j]);

			// addRow throws on a duplicate, which stops loading of the remaining contents.
			addRow(objects);
		}

	}

	protected DefaultContent[] loadContents() {
		return Scenario.getInstance().getKeyContents();
	}

	public void addRow(Object objects[]) {
		LabeledItem item = new LabeledItem("", "");
		for(int i = 0; i < objects.length; i++)
			item.setAttribute(columnKeys[i], objects[i]);

		LabeledItem records[] = table.getAllRecords();
		for(int j = 0; j < records.length; j++) {
			String s = findDuplicateMessage(records[j], objects);
			// An empty string means no duplicate. Any other string is a localisation key. Its
			// localised text is shown, and that text, not the key, becomes the exception message.
			if(!"".equals(s)) {
				WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error_attention"), Scenario.getInstance().getLocalizedString(s));
				throw new IllegalArgumentException(Scenario.getInstance().getLocalizedString(s));
			}
		}

		table.addRecord(item);
	}

	protected String findDuplicateMessage(LabeledItem record, Object fields[]) {
		// Rows match when the labels of their first-column items are equal and every other column
		// is equal. For example, the same first-column label with a different account number is
		// not a duplicate.
		boolean duplicate = ((LabeledItem) record.getAttribute(columnKeys[0])).getLabel().equals(((LabeledItem) fields[0]).getLabel());
		for(int i = 1; i < fields.length; i++)
			duplicate &= record.getAttribute(columnKeys[i]).equals(fields[i]);

		return duplicate ? "duplicate_account_add" : "";
	}

	public JComponent getComponent() {
		return scrollPane;
	}

	/**
	 * Every selected row is removed; with nothing selected, the loop does nothing.
	 */
	public void removeSelectedRow() {
		LabeledItem[] selected = table.getSelectedRecords();
		for (int i = 0; i < selected.length; i++)
			table.removeRecord(selected[i]);
	}

	public Object getValue2() {
		return null;
	}

	public void setValue(Object value) {}

	/**
	 * The field is valid only while the table holds at least one row.
	 */
	public boolean isValid() {
		return table.getRowCount() > 0;
	}
}
