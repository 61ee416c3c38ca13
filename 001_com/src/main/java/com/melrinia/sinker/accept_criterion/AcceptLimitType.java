/*
 * Acceptance limit kinds, each with the numeric code used in stored rows and in XML, and the
 * period the limit is counted over.
 */
package com.melrinia.sinker.accept_criterion;

import com.melrinia.sinker.limits.ILimitType;
import com.melrinia.sinker.limits.LimitPeriodType;

public enum AcceptLimitType implements ILimitType {

    SINGLE_PAY(1, LimitPeriodType.EMPTY),
    DAY(2, LimitPeriodType.DAY),
    MONTH(3, LimitPeriodType.MONTH),
    QUARTER(4, LimitPeriodType.QUARTER),
    HALFYEAR(5, LimitPeriodType.HALFYEAR),
    YEAR(6, LimitPeriodType.YEAR);

    private final int code;
    private LimitPeriodType limitPeriodType;

    AcceptLimitType(int code, LimitPeriodType limitPeriodType) {
        this.code = code;
        this.limitPeriodType = limitPeriodType;
    }

    @Override
    public final LimitPeriodType getLimitPeriodType() {
        return limitPeriodType;
    }

    /**
     * Finds the constant by a linear scan of the codes; for example, 3 gives MONTH, and a code
     * outside 1 to 6 throws IllegalArgumentException.
     */
    public static AcceptLimitType valueOf(int code) {
        for (AcceptLimitType type : AcceptLimitType.values()) {
            if (type.code == code)
                return type;
        }

        throw new IllegalArgumentException("Неизвестный код типа лимита: " + code);
    }

    public final int getCode() {
        return code;
    }
}
