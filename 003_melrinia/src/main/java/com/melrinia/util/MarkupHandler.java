package com.melrinia.util;

import java.util.List;

/**
 * Builds the parts HtmlParser reads: texts, tables and table cells.
 * 
 */
public interface MarkupHandler {

    /**
     * Returns the text part built from <b>text</b> and the open b, i and u tag
     * depths <b>depth</b>.
     */
    Object createText(String text, int[] depth);

    /** Returns a new empty table; rows are added through setItems. */
    ListSelectionListener2 createTable();

    /** Collects the parts of a table cell into a single cell. */
    LayoutCell2 createCell(List list);

}
