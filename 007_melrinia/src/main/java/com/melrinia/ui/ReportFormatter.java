package com.melrinia.ui;

public interface ReportFormatter {
  String formatLabel(String key, String defaultValue);

  String formatAmount(long amount);

  String formatCount(long count);

  String formatNumber(long num);

  Credentials describe(ExtractRequest request);
}
