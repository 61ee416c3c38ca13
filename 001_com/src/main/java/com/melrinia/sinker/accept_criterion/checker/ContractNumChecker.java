/*
 * Raises CONTRACT_NUM_EMPTY when a document lacks a full contract reference even though
 * listContract returns contracts for the document date. It is gated differently from the other
 * contract checkers. The client property license.service.cfc.contract must read "true", in any
 * case, and IS_CHARGE must not be "1".
 */
package com.melrinia.sinker.accept_criterion.checker;

import serial.CountersException;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.dao.IJeevesDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContractNumChecker implements ICriterionChecker {

	@Override
	public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {

		if (!needToCheck(content, dao))
			return Collections.emptyList();

		String contractNum = content.get("CONTRACT_NUM");
		String contractId = content.get("CONTRACT_ID");
		List<Criterion> criterions = new ArrayList<Criterion>();

		// Short-circuit order keeps the contract query off documents that already carry both
		// CONTRACT_NUM and CONTRACT_ID. Missing either field is enough to trigger it.
		if ((isEmpty(contractNum) || isEmpty(contractId)) && hasContracts(dao, content.get("DATE_DOC"))) {
			
			Criterion criterion = new Criterion(CriterionType.CONTRACT_NUM_EMPTY);
			criterions.add(criterion);
		}
		return Collections.unmodifiableList(criterions);
	}
	
	private boolean needToCheck(TypedContent content, IJeevesDao dao) throws CountersException {
		if ("1".equals(content.get("IS_CHARGE")))
        	return false;
        
		String clientProperty = dao.getClientProperty("license.service.cfc.contract");
		// A null property or any text other than "true" (case ignored) disables the check.
		return "true".equalsIgnoreCase(clientProperty);
	}

	private boolean hasContracts(IJeevesDao dao, String dateDoc) throws CountersException, ParseException {
		// contract status codes taken into account
		Integer[] statuses = {0, 1, 2, 3};
		// DATE_DOC must be in dd.MM.yyyy form, or ParseException propagates out of checkContent.
		List<com.melrinia.sinker.core.Contract> contracts = dao.listContract(new SimpleDateFormat("dd.MM.yyyy").parse(dateDoc), statuses);
		// A single matching contract is enough to require a contract reference.
		if (!contracts.isEmpty())
			return true;
		return false;
	}

	private boolean isEmpty(String str) {
		return (str == null || str.length() == 0);
	}

}
