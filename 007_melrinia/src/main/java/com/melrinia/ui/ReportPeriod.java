/*
 * Enumerates payroll reporting periods: twelve months, four quarters and two half-years. Each
 * pairs a two-character code with a Russian display label, and labelForCode maps a code back to
 * its label.
 */
package com.melrinia.ui;

public enum ReportPeriod {
    JANUARY("01", "Январь"),
    FEBRUARY("02", "Февраль"),
    MARCH("03", "Март"),
    APRIL("04", "Апрель"),
    MAY("05", "Май"),
    JUNE("06", "Июнь"),
    JULY("07", "Июль"),
    AUGUST("08", "Август"),
    SEPTEMBER("09", "Сентябрь"),
    OCTOBER("10", "Октябрь"),
    NOVEMBER("11", "Ноябрь"),
    DECEMBER("12", "Декабрь"),
    FIRST_QUARTER("1K", "I Квартал"),
    SECOND_QUARTER("2K", "II Квартал"),
    THIRD_QUARTER("3K", "III Квартал"),
    FOURTH_QUARTER("4K", "IV Квартал"),
    FIRST_HALF("1P", "I Полугодие"),
    SECOND_HALF("2P", "II Полугодие");
    private final String code;
    private final String label;

    private ReportPeriod(final String code, final String label) {
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans the constants in declaration order. A null or unrecognized code, such as "5K", matches
     * none of them and raises IllegalArgumentException instead of returning null.
     */
    public static String labelForCode(final String code) {
        for (final ReportPeriod reportPeriod : values())
            if (reportPeriod.getCode().equals(code))
                return reportPeriod.getLabel();
        throw new IllegalArgumentException(
                "Неизвестный код периода начисления зарплаты: " + code);
    }
}
