package com.melrinia.ui;

import java.math.BigDecimal;

/**
 * Running totals of one budget item while BudgetExcessChecker reads a document: the item's code
 * and description, its limit and already blocked amounts, and the amount the document adds.
 */
class AmountRow {
    String debitAccount;
    String creditAccount;
    BigDecimal debitAmount;
    BigDecimal creditAmount;
    BigDecimal balance;
}
