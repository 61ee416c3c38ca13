/*
 * Rejects documents that reference a contract whose status code is 2, 3 or 4. It produces one
 * CONTRACT_STATE_INVALID criterion carrying that status and the contract number. It is gated by
 * the same needToCheck rules as the other contract checkers.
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

public class ContractStateChecker implements ICriterionChecker {

	@Override
	public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {
		
		if (!needToCheck(content))
			return Collections.emptyList();
		
		List<Criterion> criterions = new ArrayList<Criterion>();

		// The contract is loaded only after needToCheck has ensured that CONTRACT_ID is non-empty.
		Contract contract = dao.loadContract(Long.valueOf(content.get("CONTRACT_ID")));

		// Every other status, including 0 and 1, passes without a criterion. The actual code is
		// stored on the criterion so it can be reported.
		if (contract.status == 2 || contract.status ==3 || contract.status == 4) {
			Criterion criterion = new Criterion(CriterionType.CONTRACT_STATE_INVALID);
			criterion.setContractState(contract.status);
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

}
