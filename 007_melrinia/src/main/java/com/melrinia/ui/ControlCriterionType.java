/*
 * Each control criterion constant carries a numeric code and a handler class, and fromCode turns a
 * stored code back into its constant by scanning values() in order.
 */
package com.melrinia.ui;

public enum ControlCriterionType {
    FORCE_ACCEPT(0, DocumentRulesProvider.class),
    BUDGET_ITEM_EXCESS(1, BudgetExcessChecker.class),
    CONTRACT_NUM_EMPTY(2, ContractValidator.class),
    CONTRACT_STATE_INVALID(3, ContractStateValidator.class),
    CONTRACT_DETAILS_INVALID(4, ContractDetailsQuery.class),
    CONTRACT_DATE_INVALID(5, ContractDateValidator.class),
    CONTRACT_EXCESS(6, ContractSumValidator.class),
    RCPT_BANK_NOT_IN_WHITE_LIST(7, RcptBankWhiteListRule.class),
    RCPT_BANK_IN_BLACK_LIST(8, RcptBankBlacklistProvider.class),
    RCPT_NOT_IN_WHITE_LIST(9, RcptWhiteListRule.class),
    RCPT_IN_BLACK_LIST(10, RcptBlackListRule.class),
    LIMIT_EXCESS(11, LimitChecker.class), 
    ACCEPT_RULE(12, AcceptRuleChecker.class), 
    BUDGET_ITEM_FORCE_ACCEPT(13, BudgetItemLoader.class);

    private final int code;
    /**
     * Raw Class reference to the handler type for this criterion; the enum only stores and returns
     * it.
     */
    private final Class handlerClass;

    ControlCriterionType(int code, Class handlerClass) {
        this.code = code;
        this.handlerClass = handlerClass;
    }

    public int getCode() {
        return code;
    }

    public Class getHandlerClass() {
        return handlerClass;
    }

    /**
     * Returns the first constant whose code matches, e.g. 7 gives RCPT_BANK_NOT_IN_WHITE_LIST,
     * while any code outside 0..13, such as 14 or -1, throws IllegalArgumentException; codes must
     * stay unique for the lookup to be unambiguous.
     */
    public static ControlCriterionType fromCode(int code) {
        for (ControlCriterionType v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new IllegalArgumentException("Неизвестный код типа критерия контроля: " + code);
    }
}
