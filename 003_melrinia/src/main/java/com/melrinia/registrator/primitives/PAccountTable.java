/*
 * Two-column account table with "mfo" and "acc" titles keyed "1" and "2"; an empty table triggers
 * nothing and the table always reports valid.
 */
package com.melrinia.registrator.primitives;

/**
 * A table with details of the Client's account
 */

public class PAccountTable extends AccountsTable {
    public PAccountTable () {
        super();
    } //PAccountTable()



    @Override
    protected void initColumns(){
        columnKeys = new String[] {"1","2"};
        columnTitles = new String[] {"mfo", "acc"};
        columnWidths = new int [] {80, 170};
    }

    @Override
    protected void onEmptyTable(){}

    @Override
    public boolean isValid() {
        return true;
    }
}
