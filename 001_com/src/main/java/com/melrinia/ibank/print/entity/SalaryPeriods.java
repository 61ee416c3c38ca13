/*
 * Lists salary accrual periods with short codes and Russian display names: twelve months, four
 * quarters and two half-years. getPeriodName turns a code into its display name and throws on any
 * code it does not know.
 */
package com.melrinia.ibank.print.entity;

public enum SalaryPeriods {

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

    /**
     * Quarter and half-year codes carry a letter suffix, "K" or "P", so they never collide with
     * the month codes "01" to "12".
     */
    FIRST_QUARTER("1K", "I Квартал"),
    SECOND_QUARTER("2K", "II Квартал"),
    THIRD_QUARTER("3K", "III Квартал"),
    FOURTH_QUARTER("4K", "IV Квартал"),

    FIRST_HALF("1P", "I Полугодие"),
    SECOND_HALF("2P", "II Полугодие");

    private final String code;
    private final String name;

    private SalaryPeriods(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getCode() {
        return code;
    }

    public static String getPeriodName(String code) {
        for (SalaryPeriods period : SalaryPeriods.values()) {
            // Comparison is exact and case-sensitive: "1k" finds nothing, and neither does "1",
            // since months are zero-padded, so both throw.
            if (period.getCode().equals(code)) {
                return period.getName();
            }
        }

        throw new IllegalArgumentException("Неизвестный код периода начисления зарплаты: " + code);
    }
}
