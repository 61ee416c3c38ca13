/*
 * Two-column variant of the accounts table, for card number and card type, stored in Scenario's
 * client contents instead of key contents. An empty table is accepted and the field is always
 * valid.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.Scenario;
import com.melrinia.swing.table.DocumentTable;
import com.melrinia.awtx.LabeledItem;

import java.awt.Dimension;

public class CardsTable extends AccountsTable {
	public CardsTable() {
		// The inherited constructor has already built a table with the account columns. A new
		// table is created here and put in the scroll pane, so only these two columns are shown.
		table = new DocumentTable();
		columnKeys = new String[] { "1", "2" };
		columnTitles = new String[] { "num_card", "type_card" };
		columnWidths = new int[] { 153, 197 };
		scrollPane.setHorizontalScrollBarPolicy(31);
		scrollPane.setViewportView(table);
		scrollPane.setPreferredSize(new Dimension(300, 130));
		table.addColumn(columnKeys[0], Scenario.getInstance().getLocalizedString(columnTitles[0]), "text", columnWidths[0], 2);
		table.addColumn(columnKeys[1], Scenario.getInstance().getLocalizedString(columnTitles[1]), "text", columnWidths[1], 2);
	}
	protected void onEmptyTable() {}
	protected DefaultContent[] loadContents() {
		return Scenario.getInstance().getClientContents();
	}
	protected void submitContents(DefaultContent contents[]) {
		Scenario.getInstance().setClientContents(contents);
	}
	protected String findDuplicateMessage(LabeledItem record, Object fields[]) {
		// A card is a duplicate only when both its number and its type equal the new row's. The
		// non-short-circuit & evaluates both comparisons.
		boolean duplicate = record.getAttribute(columnKeys[0]).equals(fields[0]) & record.getAttribute(columnKeys[1]).equals(fields[1]);
		return duplicate ? "duplicate_card_add" : "";
	}
	public boolean isValid() {
		return true;
	}
}
