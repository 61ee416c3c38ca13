/*
 * Holds CSV parsing options: the field separator (';' unless set), whether the first line is data,
 * and the dictionary file chosen by CsvConverter.
 */
package com.melrinia.imp.core.converter.csv;

import com.melrinia.imp.core.objects.ImportFileItem;

public class CsvSettings {
    private static final char DEFAULT_CHAR_SEPARATOR = ';';

    private char separator = DEFAULT_CHAR_SEPARATOR;
    /**
     * False by default, so CsvReader discards the first line as a header unless this is set.
     */
    private boolean firstStringRead;
    private ImportFileItem dctFileItem;

    public char getSeparator() {
        return separator;
    }

    public void setSeparator(char separator) {
        this.separator = separator;
    }

    public boolean isFirstStringRead() {
        return firstStringRead;
    }

    public void setFirstStringRead(boolean firstStringRead) {
        this.firstStringRead = firstStringRead;
    }

    ImportFileItem getDctFileItem() {
        return dctFileItem;
    }

    void setDctFileItem(ImportFileItem dctFileItem) {
        this.dctFileItem = dctFileItem;
    }

}
