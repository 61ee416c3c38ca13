/*
 * Supplies text by reading one fixed key from a context object's value map, returning an empty
 * string when that value is blank.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

class MapValueResolver implements TextProvider {
    private String key;

    MapValueResolver(String key) {
        this.key = key;
    }

    public String describe(ContextObject basis) {
        String value = (String) basis.getValues().get(key);
        return ExportTextUtils.isBlank(value) ? "" : value;
    }
}
