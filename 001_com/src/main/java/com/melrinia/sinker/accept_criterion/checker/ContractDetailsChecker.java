/*
 * Compares the recipient INN and KPP on the document with the counteragent details of the
 * referenced contract. On any mismatch it yields one CONTRACT_DETAILS_INVALID criterion. It uses
 * the same needToCheck gate as the other contract checkers.
 */
package com.melrinia.sinker.accept_criterion.checker;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContractDetailsChecker implements ICriterionChecker {

	@Override
	public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {
		
		if (!needToCheck(content))
			return Collections.emptyList();
		
		Long contractId = Long.valueOf(content.get("CONTRACT_ID"));

		Contract contract = dao.loadContract(contractId);
		
		String rcptInn = content.get("RCPT_INN");
		String rcptKpp = content.get("RCPT_KPP");
	
		List<Criterion> criterions = new ArrayList<Criterion>();

		// The INN must match exactly, and a null RCPT_INN counts as a mismatch. The KPP goes
		// through equalsOrNull, so a contract without a KPP accepts a document whose RCPT_KPP is
		// null or empty.
		if (!contract.counteragentInn.equals(rcptInn) || !equalsOrNull(contract.counteragentKpp, rcptKpp)) {
			Criterion criterion = new Criterion(CriterionType.CONTRACT_DETAILS_INVALID);
			criterion.setContractNum(content.get("CONTRACT_NUM"));
			criterions.add(criterion);
		}

		return Collections.unmodifiableList(criterions);
	}

	private boolean needToCheck(TypedContent content) {
		if (isEmpty(content.get("CONTRACT_NUM")) || isEmpty(content.get("CONTRACT_ID")))
			return false;
		if ("1".equals(content.get("IS_CHARGE")))
			return false;
		return true;
	}

	private boolean isEmpty(String str) {
		return (str == null || str.length() == 0);
	}
	
	/**
	 * Treats null and "" as the same value: null against "" gives true, but "" against "123" gives
	 * false. Otherwise it is a case-sensitive equals, so a non-empty str1 against a null str2
	 * gives false.
	 */
	private boolean equalsOrNull(String str1, String str2) {
		if (isEmpty(str1))
			return isEmpty(str2);
		return str1.equals(str2);
	}

}
