package com.melrinia.ui;

/**
 * Типы счетов выплат процентов.
 */
public enum AccountType {

    /**
     * Счет выплат процентов для минимального остатка
     */
    MIN_BALANCE_ACCOUNT(0),

    /**
     * Выплаты процентов на счет клиента
     */
    CLIENT_ACCOUNT(1),

    /**
     * Выплаты процентов на внешний счет
     */
    EXTERNAL_ACCOUNT(2);

    private int code;

    private AccountType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Overloads the generated valueOf(String) and looks up by stored code, not by ordinal. An
     * unknown code throws.
     */
    public static AccountType valueOf(int code) {
        for (AccountType type : AccountType.values()) {
            if (type.getCode() == code)
                return type;
        }
        throw new IllegalArgumentException("Неизвестный тип счета выплаты процентов: " + code);
    }
}
