/*
 * Renders one keyed entry of a context object's value map as CSV text, or an empty string when
 * blank.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

class MapFieldValue implements TextProvider {

    private String key;

    MapFieldValue(String key) {
        this.key = key;
    }

    public String describe(ContextObject o) {
        String result = (String) o.getValues().get(key);
        if (ExportTextUtils.isBlank(result)) {
            return "";
        } else {
            // Escaping uses the context's own CSV format.
            return ExportTextUtils.escapeCsv(result, o.getCsvFormat());
        }
    }
}
