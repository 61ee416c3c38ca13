package com.melrinia.ui;

import java.util.Map;

/**
 * One statement row as the column extractors read it: the row's values and the separator of the
 * file being written.
 */
public class ContextObject {

    private Map values;
    private CsvSeparator csvFormat;

    public ContextObject(Map values, CsvSeparator csvFormat) {
        this.values = values;
        this.csvFormat = csvFormat;
    }

    public Map getValues() {
        return values;
    }

    public CsvSeparator getCsvFormat() {
        return csvFormat;
    }
}
