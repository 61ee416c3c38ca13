/*
 * Formatting operations for report output: labels with defaults, amounts, counts, numbers, and
 * credentials for an export request.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

public interface ReportFormatter {
  String formatLabel(String key, String defaultValue);

  String formatAmount(long amount);

  String formatCount(long count);

  String formatNumber(long num);

  Credentials describe(OpersExportInfo request);
}
