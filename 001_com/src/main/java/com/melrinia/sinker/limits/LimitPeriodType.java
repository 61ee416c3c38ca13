package com.melrinia.sinker.limits;

import java.util.Calendar;

/**
 * Список типов периода для лимитов
 */
public enum LimitPeriodType {

    /**
     * Calendar field and step used to find the start and end of a period. EMPTY has length 0 and
     * marks a per-payment limit with no period.
     */
    EMPTY(Calendar.MILLISECOND, 0),
    DAY(Calendar.DAY_OF_MONTH, 1),
    MONTH(Calendar.MONTH, 1),
    /**
     * QUARTER and HALFYEAR step the month field by 3 and 6, so periods start in January, April,
     * July or October for a quarter.
     */
    QUARTER(Calendar.MONTH, 3),
    HALFYEAR(Calendar.MONTH, 6),
    YEAR(Calendar.YEAR, 1),;

    private final int field;
    private final int length;

    LimitPeriodType(int field, int length) {
        this.field = field;
        this.length = length;
    }

    /**
     * Относительное поле для вычисления даты конца периода
     * @return поле
     */
    public final int getField() {
        return field;
    }

    /**
     * Размерность относительного поля для сложения с текущей датой
     * @return длина относительного поля
     */
    public final int getLength() {
        return length;
    }

}
