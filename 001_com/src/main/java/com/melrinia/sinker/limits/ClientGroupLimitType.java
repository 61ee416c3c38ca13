/*
 * Maps the stored client-group limit codes 1, 2 and 3 to single-payment, daily and monthly limits,
 * each paired with the period type used when summing earlier payments.
 */
package com.melrinia.sinker.limits;

public enum ClientGroupLimitType implements ILimitType {

    SINGLE_PAY(1, LimitPeriodType.EMPTY),
    DAY(2, LimitPeriodType.DAY),
    MONTH(3, LimitPeriodType.MONTH);

    private int code;
    private LimitPeriodType lpType;

    ClientGroupLimitType(int code, LimitPeriodType lpType) {
        this.code = code;
        this.lpType = lpType;
    }

    @Override
    public final LimitPeriodType getLimitPeriodType() {
        return lpType;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Linear scan over the constants; any other code throws.
     */
    public static ClientGroupLimitType valueOfCode(int code) {
        for (ClientGroupLimitType gt : values()) {
            if (gt.code == code) {
                return gt;
            }
        }
        throw new IllegalArgumentException("Неизвестный код типа лимита для групп клиентов: " + code);
    }
}
