/*
 * Maps an ExporterType to a new exporter instance for the two handled constants; any other
 * constant ends in IllegalArgumentException.
 */
package com.melrinia.ui;

public class ReportExporterFactory
{
  private ReportExporterFactory() {
  }

  public static ReportExporter createExporter(ExporterType exporterType)
  {
    switch (exporterType)
    {
      case CURRENCY_RATES:
        return new CurrencyRatesImport();
      case BANK_CURRENCY_RATES:
        return new BankCurrencyRatesQuery();
    }

    throw new IllegalArgumentException("Отсутствует экспортер для справочника " + exporterType);
  }

}
