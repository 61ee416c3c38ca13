/*
 * Holds constants for printing currency purchase documents: a blank underline placeholder and
 * nested enums for crediting kind, sale kind, commission source and bank identifier type. Only
 * CommissionKind can be parsed back from text.
 */
package com.melrinia.ibank.print.entity;

public class MMBankCurrencyPurchaseRefs {

    /**
     * Underlined blank rendered as HTML markup, for a value left to be filled in by hand.
     */
    public static final String EMPTY_UNDERLINE = "<u>____________________</u>";

    /** Типы зачисления средств */
    public enum TransferKind {
        INSIDE,
        OUTSIDE,
    }

    /** Вид продажи */
    public enum SaleKind {
        WRITING,
        TRANSFER
    }

    /** Списание комиссии с рублевого и/или валютного счета */
    public enum CommissionKind {
        RUB_ACC("с рублевого счета"),
        CURR_ACC("с валютного счета"),
        RUB_AND_CURR_ACC("с рублевого и валютного счетов");

        CommissionKind(String val) {
            value = val;
        }

        private final String value;

        public final String getValue() {
            return value;
        }

        /**
         * Matches the Russian phrase case-insensitively, e.g. "С ВАЛЮТНОГО СЧЕТА" gives CURR_ACC.
         * Unknown or null input throws IllegalArgumentException rather than returning null.
         */
        public static CommissionKind parseValue(String commissionVal) {
            for (CommissionKind curr : values()) {
                if (curr.getValue().equalsIgnoreCase(commissionVal)) {
                    return curr;
                }
            }

            throw new IllegalArgumentException("Неизвестный тип списания комиссии за покупку: " + commissionVal);
        }
    }

    /** Типы БИК */
    public enum BicType {
        SWIFT,
        BIC
    }

}
