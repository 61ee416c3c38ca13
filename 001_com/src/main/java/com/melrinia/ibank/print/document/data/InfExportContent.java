/*
 * Read-only view of exported document content: typed values by key, nested lists by key, and the
 * whole content as a plain map.
 */
package com.melrinia.ibank.print.document.data;

import java.util.Map;
import java.util.Set;

public interface InfExportContent {
    String getType();
    Set<String> keySet();
    <TypedValue> TypedValue get(String key);
    InfExportContentList getList(String key);
    String getValueByName(String name);
    Map<String, Object> toMap();
}
