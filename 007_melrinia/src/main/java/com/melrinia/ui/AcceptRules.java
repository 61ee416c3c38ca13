package com.melrinia.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Типы правил визирования. 
 * @see ControlCriterionType
 */
 
public class AcceptRules
{

// Соответствие типов правил типам документов 
private static Map rulesByDocType = new HashMap();

static {
	// One shared rule set per document type; getRules returns these sets themselves, so a caller
	// that modifies the result changes the table for everyone.
	Set rules = new HashSet();
	rules.add(ControlCriterionType.FORCE_ACCEPT); //принудительное визирование
    rules.add(ControlCriterionType.CONTRACT_NUM_EMPTY); //правило визирования, контракта
    rules.add(ControlCriterionType.CONTRACT_STATE_INVALID); //правило визирования, контракта
    rules.add(ControlCriterionType.CONTRACT_DETAILS_INVALID); //правило визирования, контракта
    rules.add(ControlCriterionType.CONTRACT_DATE_INVALID); //правило визирования, контракта
    rules.add(ControlCriterionType.CONTRACT_EXCESS); //правило визирования, контракта
	// Bank-level list checks; the recipient-level pair follows separately.
	rules.add( ControlCriterionType.RCPT_BANK_NOT_IN_WHITE_LIST); //правило визирования не в белом списке
	rules.add( ControlCriterionType.RCPT_BANK_IN_BLACK_LIST); //правило визирования в черном списке 
	
	rules.add( ControlCriterionType.RCPT_NOT_IN_WHITE_LIST); //правило визирования не в белом списке
	rules.add( ControlCriterionType.RCPT_IN_BLACK_LIST); //правило визирования в черном списке
	
	rules.add( ControlCriterionType.LIMIT_EXCESS); //превышение лимита бюджета
	rules.add( ControlCriterionType.ACCEPT_RULE); //визирование по правилу

	
	// Each put stores a fresh HashSet; reassigning rules afterwards keeps the earlier entry
	// intact.
	rulesByDocType.put("doc/payment", rules);	
	
	rules = new HashSet();
	rules.add(ControlCriterionType.FORCE_ACCEPT); //принудительное визирование
	
	rulesByDocType.put("doc/payment_app", rules);	
	
	rules = new HashSet();
	rules.add(ControlCriterionType.BUDGET_ITEM_EXCESS); //проверка бюджетной статьи
	rules.add(ControlCriterionType.BUDGET_ITEM_FORCE_ACCEPT); //проверка бюджетной статьи
	
	rulesByDocType.put("doc/budget_expense_list", rules);
	
	rules = new HashSet();
	// Currency payments reuse only the limit and rule checks, not the contract or list checks of
	// doc/payment.
	rules.add(ControlCriterionType.LIMIT_EXCESS); //превышение лимита бюджета
	rules.add(ControlCriterionType.ACCEPT_RULE); //визирование по правилу
	rulesByDocType.put("doc/currency_payment", rules);	
}//static



public AcceptRules()
{
}//AcceptRules

/**
 * Получить набор типов правил для типа документа
 * @param dtype Тип документа
 * @return Набор типов правил
 */
 
public static Set getRules(String dtype) {
	// Unknown or null type yields the immutable empty set rather than null, so callers can iterate
	// without checking.
	Set set = (Set) rulesByDocType.get(dtype);
	return set == null
		? Collections.EMPTY_SET
		: set;
}//getRules

}
