package com.melrinia.sinker;

import java.math.BigDecimal;

/**
 * Строка отчета о движении денежных средств: статья бюджета с ключами вложенного множества
 * (LEFT_KEY, RIGHT_KEY), суммами лимита и факта.
 */
class DayRange {

    public String code;

    public String name;

    public Long ownerId;

    /** LEFT_KEY */
    public Long startDay;

    /** RIGHT_KEY */
    public Long endDay;

    /** NESTING_LEVEL */
    public Long revisionId;

    /** SECTION_ID */
    public Long versionId;

    /** Имя раздела */
    public String comment;

    /** Тип раздела */
    public Long parentId;

    public BigDecimal plannedSum;

    public BigDecimal actualSum;

    /**
     * Число вложенных статей
     */
    public long innerDayCount() {
        return ( endDay.longValue() - startDay.longValue() - 1 ) / 2;
    }

    /**
     * Вложена ли другая статья в эту
     */
    public boolean overlaps( DayRange other ) {
        return startDay.longValue() < other.startDay.longValue()
                && other.endDay.longValue() < endDay.longValue();
    }
}
