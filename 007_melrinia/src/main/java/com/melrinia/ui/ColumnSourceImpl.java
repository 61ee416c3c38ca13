/*
 * Supplies two lists indexed alike in ContactKind declaration order: each kind's label, and each
 * kind's property value looked up by its enum name.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColumnSourceImpl implements DataProvider {
    public List getItems() {
        List columns = new ArrayList();
        ContactKind[] contactKinds = ContactKind.values();
        for (ContactKind kind : contactKinds) {
            columns.add(kind.label);
        }
        return columns;
    }// getItems

    public List getFilteredItems(Map properties) {
        List scopes = new ArrayList();
        ContactKind[] contactKinds = ContactKind.values();
        for (ContactKind kind : contactKinds) {
            // A missing key passes null to trimToEmpty; a non-String value throws
            // ClassCastException.
            scopes.add(ExportTextUtils.trimToEmpty((String) properties.get
                    (kind.name())));
        }
        return scopes;
    }// getFilteredItems
}
