/*
 * Flags a document whose DATE_DOC falls outside the validity window of the contract it references,
 * producing at most one CONTRACT_DATE_INVALID criterion that carries both window bounds and the
 * contract number. needToCheck runs first, so the contract is loaded only when CONTRACT_NUM and
 * CONTRACT_ID are both filled and IS_CHARGE is not "1".
 */
package com.melrinia.sinker.accept_criterion.checker;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.dao.IJeevesDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ContractDateChecker implements ICriterionChecker {

	@Override
	public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {

		if (!needToCheck(content))
			return Collections.emptyList();

		// needToCheck guarantees a non-empty CONTRACT_ID, but a non-numeric value still makes
		// Long.valueOf throw NumberFormatException out of checkContent.
		Long contractId = Long.valueOf(content.get("CONTRACT_ID"));

		Contract contract = dao.loadContract(contractId);

		SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
		// DATE_DOC must be in dd.MM.yyyy form, or parse throws ParseException.
		Date docDate = fmt.parse(content.get("DATE_DOC"));

		Date beginDate = contract.contractBeginDate;
		Date endDate = contract.contractEndDate;

		boolean valid = true;

		// Both bounds are inclusive, so a docDate equal to a bound passes. A null bound leaves
		// that side open, so a contract with neither date never fails.
		if (beginDate != null)
			valid = !docDate.before(beginDate);

		// The valid guard skips the end check once the begin check has failed.
		if (valid && endDate != null)
			valid = !docDate.after(endDate);

		List<Criterion> criterions = new ArrayList<Criterion>();

		if (!valid) {
			Criterion criterion = new Criterion(CriterionType.CONTRACT_DATE_INVALID);
			// Both bounds are copied as they are, null included.
			criterion.setBeginDate(beginDate);
			criterion.setEndDate(endDate);
			criterion.setContractNum(content.get("CONTRACT_NUM"));
			criterions.add(criterion);
		}

		return Collections.unmodifiableList(criterions);
	}

	private boolean needToCheck(TypedContent content) {
		// An absent IS_CHARGE does not count as a charge. Only the exact string "1" skips the
		// check.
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
