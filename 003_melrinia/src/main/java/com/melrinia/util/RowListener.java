package com.melrinia.util;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.DefaultContent;

/**
 * Told of each row a table adds, with the item shown and the record it was made from.
 */
public interface RowListener {
    void onRow(LabeledItem item, DefaultContent content);
}
