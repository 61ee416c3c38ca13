/*
 * Indexed, iterable list of export content items that can also be turned into a list of plain
 * maps.
 */
package com.melrinia.ibank.print.document.data;

import java.util.List;
import java.util.Map;

public interface InfExportContentList extends Iterable<InfExportContent> {
    int size();
    InfExportContent get(int index);
    List<Map<String, Object>> toList();
}
