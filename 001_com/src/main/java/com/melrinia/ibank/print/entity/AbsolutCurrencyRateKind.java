package com.melrinia.ibank.print.entity;

/** Категория привязки курса валюты для перевода сумм в рублях к валюте операции.
 * Поиск значения выполняется по текстовому описанию категории.
 *
 */
public enum AbsolutCurrencyRateKind {

    THIS_DAY("0", "в день принятия"),
    NEXT_DAY("1", "на следующий раб. день с даты принятия")
    ;

    /**
     * Never read in this enum; lookup goes by the description only.
     */
    private final String id;
    private final String value;

    AbsolutCurrencyRateKind(final String id, final String value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Matches the exact Russian description, case-sensitive; an unknown or null text returns null
     * rather than throwing, so callers must check the result.
     */
    public static AbsolutCurrencyRateKind getRateKindByValue(final String verboseValue) {
        for (final AbsolutCurrencyRateKind currRateKind : values()) {
            if (currRateKind.value.equals(verboseValue)) {
                return currRateKind;
            }
        }
        return null;
    }


}
