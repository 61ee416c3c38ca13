/*
 * Maps each ThesaurusName constant to its exporter.
 */
package com.melrinia.sinker.export.thesaurus;

public class OfflineThesaurusExporterFactory {

    public enum ThesaurusName {
        BANK_CURRENCY_RATES,
        CURRENCY_RATES
    }

    private OfflineThesaurusExporterFactory() {
    }

    /**
     * Returns a new exporter on each call, so the fields set by parseRequest are never shared
     * between calls; a null name throws NullPointerException at the switch.
     */
    public static AbstractOfflineThesaurusExporter getThesaurusExporter(ThesaurusName thesaurusName) {
        switch (thesaurusName) {
            case BANK_CURRENCY_RATES:
                return new OfflineBankCurrencyRatesExporter();
            case CURRENCY_RATES:
                return new OfflineCurrencyRatesExporter();
            default:
                throw new IllegalArgumentException("Отсутствует экспортер для справочника " + thesaurusName);
        }
    }
}
