/*
 * DataProvider over ReportColumn. getItems returns every column's label in declaration order.
 * getFilteredItems returns, in the same order, the params value stored under each column's enum
 * name, passed through ExportTextUtils.trimToEmpty. A non-String value fails the cast.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeliveryTypeSource implements DataProvider {

    @Override
    public List getItems() {
        List list = new ArrayList();
        ReportColumn[] map = ReportColumn.values();
        for (ReportColumn column : map) {
            list.add(column.label);
        }
        return list;
    }

    @Override
    public List getFilteredItems(Map params) {
        List list = new ArrayList();
        ReportColumn[] map = ReportColumn.values();
        for (ReportColumn column : map) {
            list.add(ExportTextUtils.trimToEmpty((String) params.get(column.name())));
        }
        return list;
    }
}
