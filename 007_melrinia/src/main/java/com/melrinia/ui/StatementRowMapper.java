/*
 * Supplies statement export rows: getItems lists the titles of all StatementColumn values, and
 * getFilteredItems reads each column's value from the map by constant name, trimmed, in the same
 * order.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatementRowMapper implements DataProvider {

    private Map lookupMap;

    public StatementRowMapper(Map lMap) {
        this.lookupMap = lMap;
    }

    public List getItems() {
        List retList = new ArrayList();
        StatementColumn[] cl = StatementColumn.values();
        for (StatementColumn c : cl) {
            retList.add(c.columnTitle);
        }
        return retList;
    }

    public List getFilteredItems(Map data) {
        List rl = new ArrayList();
        for (StatementColumn scol : StatementColumn.values()) {
            String val = ExportTextUtils.trimToEmpty((String) data.get(scol.name()));
            // Если это тип выписки, то пытаемся получить из справочника текстовое описание
            if (scol == StatementColumn.ST) {
                // Turns the value into an Integer key: an empty or non-numeric value throws
                // NumberFormatException, and a key missing from the map yields null.
                val = (String) lookupMap.get(Integer.valueOf(val));
            }
            rl.add(val);
        }
        return rl;
    }
}
