/*
 * Maps how often interest is paid under a contract to a stable integer code and a Russian display
 * text, and turns a stored code back into a constant.
 */
package com.melrinia.sinker.core.investments;

/**
 * Периодичность выплаты процентов по договорам:
 * - в конце срока
 * - ежемесячно
 * - ежеквартально
 * - раз в полгода
 * - ежегодно
 * - вперед
 *
 */
public enum InterestPaymentPeriod {

    END_OF_TERM(0, "в конце срока"),
    MONTHLY(1, "ежемесячно"),
    QUARTERLY(2, "ежеквартально"),
    HALF_YEARLY(3, "раз в полгода"),
    YEARLY(4, "ежегодно"),
    FORWARD(5, "вперед");

    private int code;
    private String description;

    private InterestPaymentPeriod(int code, String description){
        this.code = code;
        this.description = description;
    }

    public final int getCode() {
        return code;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Returns the display text, so string concatenation shows that text rather than the constant
     * name, while Enum.valueOf(String) still expects the name.
     */
    public final String toString() {
        return description;
    }

    /**
     * Scans the constants in declaration order; an unknown code such as 6 raises
     * IllegalArgumentException instead of returning null.
     */
    public static InterestPaymentPeriod valueOf( int code ) {
        for(InterestPaymentPeriod v : values()){
           if(v.getCode() == code){
               return v;
           }
        }
        throw new IllegalArgumentException("Неизвестный код периода выплаты процентов: " + code);
    }
}
