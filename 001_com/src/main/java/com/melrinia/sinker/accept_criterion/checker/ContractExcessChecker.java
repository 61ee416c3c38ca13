/*
 * Checks that the payment, added to what the referenced contract has already used, does not go
 * over the contract sum. On excess it yields one CONTRACT_EXCESS criterion holding the overrun.
 * Only contracts with a sum and isSumControl set to "1" are controlled.
 */
package com.melrinia.sinker.accept_criterion.checker;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.dao.IJeevesDao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContractExcessChecker implements ICriterionChecker {

	@Override
	public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {
		
		if (!needToCheck(content))
			return Collections.emptyList();
		
		Long contractId = Long.valueOf(content.get("CONTRACT_ID"));

		Contract contract = dao.loadContract(contractId);

		BigDecimal contractSum = contract.contractSum;
		
		List<Criterion> criterions = new ArrayList<Criterion>();

		// An uncontrolled contract returns an empty result before AMOUNT is read, so a malformed
		// AMOUNT does no harm there.
		if (contractSum == null || !"1".equals(contract.isSumControl))
			return Collections.unmodifiableList(criterions);
		
		// The BigDecimal string constructor needs a plain number such as "1500.00". A value like
		// "1 500,00" throws NumberFormatException.
		BigDecimal paymentSum = new BigDecimal(content.get("AMOUNT"));
		BigDecimal executed = contract.executed;
		BigDecimal onProcessing = contract.onProcessing;
		
		// Example: a sum of 1000, executed 600, onProcessing 300 and a payment of 200 give a total
		// of 1100, so the excess amount is 100.
		BigDecimal totalSum = paymentSum.add(executed).add(onProcessing);
		
		// The comparison is strict and compareTo ignores scale, so a total of 1000.00 against a
		// sum of 1000 is allowed.
		if (totalSum.compareTo(contractSum) > 0) {
			Criterion criterion = new Criterion(CriterionType.CONTRACT_EXCESS);
			criterion.setExcessAmount(totalSum.subtract(contractSum));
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
