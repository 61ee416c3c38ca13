/*
 * Editable list of accounts shown as an ItemTable in a scroll pane, with columns taken from the
 * overridable initColumns hook before the constructor builds them. Rows come from the scenario at
 * initialize and from addRow, which rejects a row that checkDuplicate matches against an existing
 * one. validateValue turns the rows into DefaultContent records and hands them to saveContents.
 * getValue and setValue are inert, so the data travels through the scenario's account list.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.DataItem;
import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.MessageDialog;
import com.melrinia.registrator.Scenario;
import com.melrinia.swing.table.ItemTable;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class AccountsTable extends BasePrimitive {

	protected ItemTable table;
	protected JScrollPane scrollPane;
	protected String[] columnKeys;
	protected String[] columnTitleKeys;
	protected int[] columnWidths;

	public AccountsTable() {
		table = new ItemTable();
		scrollPane = new JScrollPane();

		initColumns();

		// Preferred width is the sum of the column widths, 80+250+50 = 380 for the default
		// columns.
		int w = 0;

		for (int i = 0; i < columnWidths.length; i++) {
			w += columnWidths[i];
		}

		scrollPane.setHorizontalScrollBarPolicy(31);
		scrollPane.setViewportView(table);
		scrollPane.setPreferredSize(new Dimension(w,130));

		for (int i = 0; i < columnKeys.length; i++) {
			table.addColumn(columnKeys[i], Scenario.getInstance().getString(columnTitleKeys[i]), "text",
					columnWidths[i], SwingConstants.LEFT);
		}
	}

	protected void initColumns() {
		columnKeys = new String[] { "1", "2", "4" };
		columnTitleKeys = new String[] { "mfo", "acc", "curr" };
		columnWidths = new int[] { 80, 250, 50 };
	}

	@Override
	public void validateValue() {
		DataItem[] rows = table.getItems();

		// reportEmptyTable throws by default, so the save below runs only with at least one row
		// unless a subclass overrides the report.
		if (rows.length == 0) {
			reportEmptyTable();
		}

		DefaultContent[] contents = new DefaultContent[rows.length];
			
		for (int i=0; i<rows.length; i++){
			DefaultContent content = new DefaultContent(getContentName());
			// The first column holds a DataItem rather than a string, so it is stored as an object
			// with type XItem; the other columns are cast to String.
			content.add(columnKeys[0], rows[i].getField(columnKeys[0]),"XItem");

			for (int j=1; j<columnKeys.length;j++) {
				content.add(columnKeys[j], (String)rows[i].getField(columnKeys[j]));
			}
			contents[i]=content;
		}
		saveContents(contents);
	}

	protected void reportEmptyTable() {
		MessageDialog.showMessage(Scenario.getInstance().getString("error_attention"), Scenario.getInstance().getString("empty_acc_table"));
		throw new IllegalArgumentException("empty_acc_table");
	}

	protected void saveContents(DefaultContent[] contents){
		Scenario.getInstance().setAccounts(contents);
	}

	@Override
	public void initialize() {
		DefaultContent[] contents = loadContents();
		
		if (contents == null) return;
		for (int i=0; i<contents.length; i++){
			Object[] row = new Object[columnKeys.length];
			for (int j=0; j< columnKeys.length; j++){
				row[j]=contents[i].getFieldValue(columnKeys[j]);
			}
			addRow(row);
		}
	}

	protected DefaultContent[] loadContents(){
		return Scenario.getInstance().getAccounts();
	}

	public void addRow(Object[] row) {
		DataItem newRow = new DataItem("", "");

		for (int i = 0; i < row.length; i++) {
			newRow.setField(columnKeys[i],
					row[i]);
		}

		DataItem[] rows = table.getItems();
		
		for(int i=0; i<rows.length; i++) {
			// Checks the new row against every existing row; a match shows the localized message
			// and throws with that localized text before the row is added.
			String errorKey = checkDuplicate(rows[i],row);
			if (!"".equals(errorKey)){
				MessageDialog.showMessage(Scenario.getInstance().getString("error_attention"), Scenario.getInstance().getString(errorKey));
				throw new IllegalArgumentException(Scenario.getInstance().getString(errorKey));
			}
		}
		table.addItem(newRow);
	}

	protected String checkDuplicate(DataItem row, Object[] rowToAdd) {
		// Rows are duplicates when the first-column DataItems have the same code and every later
		// column is equal; rowToAdd[0] must be a DataItem.
		boolean isEquMfo = ((DataItem)row.getField(columnKeys[0])).getCode().equals(((DataItem) rowToAdd[0]).getCode());
		for(int i=1 ;i<rowToAdd.length; i++){
			isEquMfo &= row.getField(columnKeys[i]).equals(rowToAdd[i]);
		}

		return isEquMfo ? "duplicate_account_add" : "";
	}	

	@Override
	public JComponent getComponent() {
		return scrollPane;
	}

	public void removeSelected() {
		table.removeItems(table.getSelectedItems());
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(Object value) {
		return;
	}

	@Override
	public boolean isFilled() {
		return table.getRowCount() > 0;
	}
}
