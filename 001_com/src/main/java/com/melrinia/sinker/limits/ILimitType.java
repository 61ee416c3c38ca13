package com.melrinia.sinker.limits;

/**
 * Интерфейс типов лимитов (для групп клиентов, на продукты, ...)
 */
public interface ILimitType {

    /**
     * Возвращает тип периода для лимита
     *
     * @return тип периода для лимита
     */
    LimitPeriodType getLimitPeriodType();

}
