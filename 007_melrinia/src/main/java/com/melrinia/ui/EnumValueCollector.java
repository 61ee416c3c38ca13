package com.melrinia.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Both lists follow the declaration order of DataField values, so positions in the two lists line
 * up.
 */
public class EnumValueCollector implements DataProvider {
    public List getItems() {
        List items = new ArrayList();
        for (DataField field : DataField.values()) {
            items.add(field.caption);
        }
        return items;
    }

    public List getFilteredItems(Map map) {
        List items = new ArrayList();
        for (DataField field : DataField.values()) {
            // Keys are the constant names, not captions; an absent key adds null, so the list
            // length always equals the value count.
            items.add(map.get(field.name()));
        }
        return items;
    }
}
