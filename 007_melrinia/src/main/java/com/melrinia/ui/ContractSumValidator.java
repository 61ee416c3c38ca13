/*
 * Checks whether a document's amount would exceed its contract's sum. Documents without a contract
 * number and ID, or flagged IS_CHARGE "1", yield an empty list. Otherwise the contract is loaded
 * by CONTRACT_ID. If it has a sum and sum control "1", amount plus executed plus on-processing is
 * compared with the contract sum. When the total exceeds the sum, one CONTRACT_EXCESS criterion is
 * reported carrying the excess.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.core.Contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Проверка превышения суммы контракта.
 */
public class ContractSumValidator implements ExportQuery {

	/**
	 * Returns an unmodifiable list holding zero or one criterion. For example, sum 1000, amount
	 * 300, executed 600 and processing 200 give a total of 1100 and an excess of 100.
	 */
	public List query(DatabaseSession session, DocumentContent dc) throws Exception {
		if (!shouldCheck(dc)) {
			return Collections.emptyList();
		}

		// shouldCheck only guarantees a non-empty ID, so a non-numeric value throws
		// NumberFormatException to the caller.
		Long contractId = Long.valueOf(dc.getValueByName("CONTRACT_ID"));
		// Only the first object of the query result is used.
		Contract contract = (Contract) session.query(new ObjectQuery(Contract.class, "id=={0}").setParameter(0, contractId)).getObject(0);
		BigDecimal contractSum = contract.contractSum;

		List result = new ArrayList();
		if (contractSum != null) {
			if ("1".equals(contract.isSumControl)) {
				BigDecimal amount = new BigDecimal(dc.getValueByName("AMOUNT"));
				BigDecimal executed = contract.executed;
				BigDecimal processing = contract.onProcessing;
				// executed and onProcessing must be non-null here, or add throws.
				BigDecimal sum = amount.add(executed).add(processing);

				// The comparison is strict, so a total equal to the contract sum is accepted.
				if (sum.compareTo(contractSum) > 0) {
					Criterion criterion = new Criterion(CriterionType.CONTRACT_EXCESS);
					criterion.setExcessAmount(sum.subtract(contractSum));
					criterion.setContractNum(dc.getValueByName("CONTRACT_NUM"));
					result.add(criterion);
				}
			}
		}
		return Collections.unmodifiableList(result);
	}

	/** Проверка нужна только когда указан контракт и документ не помечен признаком IS_CHARGE. */
	private boolean shouldCheck(DocumentContent dc) {
		String contrNum = dc.getValueByName("CONTRACT_NUM");
		return !isBlank(contrNum) && !isBlank(dc.getValueByName("CONTRACT_ID")) && !"1".equals(dc.getValueByName("IS_CHARGE"));
	}

	/**
	 * Whitespace-only text counts as not blank.
	 */
	private boolean isBlank(String value) {
		return value == null || value.length() == 0;
	}

}
