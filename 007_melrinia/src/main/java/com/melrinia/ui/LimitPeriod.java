/*
 * Lists limit periods, each with a lookup code and two further integers exposed as durationUnits
 * and startOffset, whose use is left to callers.
 */
package com.melrinia.ui;

public enum LimitPeriod {
    SINGLE_PAY(1, 14, 0),
    DAY(2, 5, 1),
    MONTH(3, 2, 1),
    QUARTER(4, 2, 3),
    HALFYEAR(5, 2, 6),
    YEAR(6, 1, 1);

    private final int code;
    private final int durationUnits;
    private final int startOffset;

    private LimitPeriod(int code, int durationUnits, int startOffset) {
        this.code = code;
        this.durationUnits = durationUnits;
        this.startOffset = startOffset;
    }

    /**
     * Linear search over the six constants; any code outside 1–6 throws IllegalArgumentException.
     */
    public static LimitPeriod valueOf(int code) {
        for (LimitPeriod e : LimitPeriod.values()) {
            if (e.code == code) {
                return e;
            }
        }
        throw new IllegalArgumentException("Неизвестный код типа лимита: " + code);
    }

    public int getCode() {
        return code;
    }

    public int getDurationUnits() {
        return durationUnits;
    }

    public int getStartOffset() {
        return startOffset;
    }
}
