package com.melrinia.sinker.accept_criterion;

import com.melrinia.sinker.accept_criterion.checker.AcceptRuleChecker;
import com.melrinia.sinker.accept_criterion.checker.ContractDateChecker;
import com.melrinia.sinker.accept_criterion.checker.ContractDetailsChecker;
import com.melrinia.sinker.accept_criterion.checker.ContractExcessChecker;
import com.melrinia.sinker.accept_criterion.checker.ContractNumChecker;
import com.melrinia.sinker.accept_criterion.checker.ContractStateChecker;
import com.melrinia.sinker.accept_criterion.checker.ForceAcceptChecker;
import com.melrinia.sinker.accept_criterion.checker.LimitExcessChecker;
import com.melrinia.sinker.accept_criterion.checker.RcptBankBlackListChecker;
import com.melrinia.sinker.accept_criterion.checker.RcptBankWhiteListChecker;
import com.melrinia.sinker.accept_criterion.checker.RcptBlackListChecker;
import com.melrinia.sinker.accept_criterion.checker.RcptWhiteListChecker;
import com.melrinia.sinker.accept_criterion.checker.budget_item.BudgetItemExcessChecker;
import com.melrinia.sinker.accept_criterion.checker.budget_item.BudgetItemForceAcceptChecker;

/**
 * Коды видов критериев контроля.
 */
public enum CriterionType {

  /**
   * Документ не нуждался в обычных проверках.
   */
  FORCE_ACCEPT(0, ForceAcceptChecker.class),

  /**
   * Завышение размера строки в ЛБО БДР.
   */
  BUDGET_ITEM_EXCESS(1, BudgetItemExcessChecker.class),

  /**
   * Не указан код бюджетного договора.
   */
  CONTRACT_NUM_EMPTY(2, ContractNumChecker.class),

  /**
   * Недопустимое состояние бюджетного договора.
   */
  CONTRACT_STATE_INVALID(3, ContractStateChecker.class),

  /**
   * Реквизиты документа не соответствуют карточке договора.
   */
  CONTRACT_DETAILS_INVALID(4, ContractDetailsChecker.class),

  /**
   * Истек срок действия договора.
   */
  CONTRACT_DATE_INVALID(5, ContractDateChecker.class),

  /**
   * Завышение суммы платежа для бюджетных договоров.
   */
  CONTRACT_EXCESS(6, ContractExcessChecker.class),

  /**
   * Банк получателя отсутствует в белом списке.
   */
  RCPT_BANK_NOT_IN_WHITE_LIST(7, RcptBankWhiteListChecker.class),

  /**
   * Банк получателя присутствует в чёрном списке.
   */
  RCPT_BANK_IN_BLACK_LIST(8, RcptBankBlackListChecker.class),

  /**
   * Получатель отсутствует в белом списке.
   */
  RCPT_NOT_IN_WHITE_LIST(9, RcptWhiteListChecker.class),

  /**
   * Получатель присутствует в чёрном списке.
   */
  RCPT_IN_BLACK_LIST(10, RcptBlackListChecker.class),

  /**
   * Завышение лимита.
   */
  LIMIT_EXCESS(11, LimitExcessChecker.class),

  /**
   * Документ нарушает правило приёмки системы.
   */
  ACCEPT_RULE(12, AcceptRuleChecker.class),
  
  /**
   * Принудительный приём документа по строке ЛБО.
   */
  BUDGET_ITEM_FORCE_ACCEPT(13, BudgetItemForceAcceptChecker.class);

  /**
   * Numeric code used by fromTypeCode and toString; codes must stay unique, or fromTypeCode
   * returns the first constant that has the code.
   */
  private final int code;
  /**
   * Checker class, instantiated per check through its no-argument constructor, so every listed
   * checker needs one.
   */
  private final Class<? extends ICriterionChecker> checker;

  CriterionType(final int code, final Class<? extends ICriterionChecker> checker) {
    this.code = code;
    this.checker = checker;
  }

  public final int getCode() {
    return code;
  }

  public final Class<? extends ICriterionChecker> getChecker() {
    return checker;
  }

  /**
   * по коду вернуть значение
   * @param typeCode код типа критерия
   * @return CriterionType
   */
  public static CriterionType fromTypeCode(final int typeCode) {
    // Linear scan over the constants; with fourteen of them a lookup map adds nothing.
    for (final CriterionType type : CriterionType.values()) {
      if (type.code == typeCode) {
        return type;
      }
    }
    // Unknown codes fail fast here and are not mapped to a default type.
    throw new IllegalArgumentException("Неизвестный код типа критерия контроля: " + typeCode);
  }

  /**
   * Returns the numeric code, not the constant name, so string concatenation and logging show e.g.
   * "12" for ACCEPT_RULE.
   */
  @Override
  public final String toString() {
    return Integer.toString(code);
  }

}
