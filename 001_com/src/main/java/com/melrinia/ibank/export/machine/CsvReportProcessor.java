/*
 * Supplies CSV header titles and maps each data row to ordered cell values.
 */
package com.melrinia.ibank.export.machine;

import java.util.List;
import java.util.Map;

public interface CsvReportProcessor {

    List<String> getHeaderElements();

    List<String> getContentElements(Map<String, String> dataItem);
}
