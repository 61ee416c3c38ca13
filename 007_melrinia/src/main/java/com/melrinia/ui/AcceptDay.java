package com.melrinia.ui;

/**
 * Параметр операции, хранящий день зачисления
 */
public enum AcceptDay {

    /**
     * В день принятия 0
     * b. На следующий раб. день с даты принятия 1
     */

    THIS_DAY("0", "в день принятия"),
    NEXT_DAY("1", "на следующий раб. день с даты принятия");

    private final String code;
    private final String description;

    private AcceptDay(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Exact, case-sensitive match on the description; unknown text gives null.
     */
    public static AcceptDay fromDescription(String description) {
        for (AcceptDay acceptDay : AcceptDay.values()) {
            if (acceptDay.description.equals(description))
                return acceptDay;
        }
        return null;
    }

}
