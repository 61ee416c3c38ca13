/*
 * Card list built on the accounts table, with two columns, card number and type, saved to and
 * loaded from the scenario's card list. An empty table is accepted because the empty report does
 * nothing and isFilled is always true, so validation then saves an empty array.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.DataItem;
import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.Scenario;
import com.melrinia.swing.table.ItemTable;

import java.awt.Dimension;

import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class CardsTable extends AccountsTable {

    public CardsTable() {
        super();

        // The super constructor has already built a table with the account columns from
        // initColumns; a new table replaces it and goes into the viewport, so only the two card
        // columns show.
        table = new ItemTable();

        columnKeys = new String[] {"1", "2"};
        columnTitleKeys = new String[] {"num_card", "type_card"};
        columnWidths = new int[] {153, 197};

        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setViewportView(table);
        scrollPane.setPreferredSize(new Dimension(300, 130));

        table.addColumn(
                columnKeys[0],
                Scenario.getInstance().getString(columnTitleKeys[0]), "text",
                columnWidths[0], SwingConstants.LEFT);

        table.addColumn(
                columnKeys[1],
                Scenario.getInstance().getString(columnTitleKeys[1]), "text",
                columnWidths[1], SwingConstants.LEFT);
    }

    @Override
    protected void reportEmptyTable() {
    }

    @Override
    protected void saveContents(DefaultContent[] contents) {
        Scenario.getInstance().setCards(contents);
    }

    @Override
    protected String checkDuplicate(DataItem row,
            Object[] rowToAdd) {
        // Cards are duplicates when both number and type are equal; both comparisons run because &
        // does not short-circuit.
        boolean isEquMfo = row.getField(columnKeys[0])
                .equals(rowToAdd[0])
                & row.getField(columnKeys[1])
                        .equals(rowToAdd[1]);

        return isEquMfo ? "duplicate_card_add" : "";
    }

    @Override
    protected DefaultContent[] loadContents() {
        return Scenario.getInstance().getCards();
    }

    @Override
    public boolean isFilled() {
        return true;
    }
}
