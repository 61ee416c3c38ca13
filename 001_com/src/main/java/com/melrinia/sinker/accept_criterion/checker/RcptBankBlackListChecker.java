/*
 * Checks the recipient bank's BIC against the active black lists of banks and yields one
 * RCPT_BANK_IN_BLACK_LIST criterion per matching entry. First the active lists are gathered into a
 * map from list id to list name. Only if that map is non-empty are the bank entries for the BIC
 * fetched and filtered by LIST_ID. The map therefore serves as both the membership filter and the
 * source of list names.
 */
package com.melrinia.sinker.accept_criterion.checker;

import serial.CountersException;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RcptBankBlackListChecker implements ICriterionChecker {

	@Override
	public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {
		
		Map<Long, String> blackListNames = getActiveBlackBankListNames(dao);

		List<Criterion> criterions = new ArrayList<Criterion>();
		// With no active black lists, the bank lookup is skipped entirely and the result stays
		// empty.
		if (!blackListNames.isEmpty()) {
			String rcptBankBic = content.get("RCPT_BANK_BIC");
			String rcptBankName = content.get("RCPT_BANK_NAME");
			
			criterions = getCriterionList(dao, rcptBankBic, rcptBankName, blackListNames);
		}
		
		return Collections.unmodifiableList(criterions);
	}

	private Map<Long, String> getActiveBlackBankListNames(IJeevesDao dao) throws CountersException {
		// black lists (0) in active state (2)
		List<RcptControlListInfo> listInfos = dao.listRcptControlListInfo(0, 2, 1);
		Map<Long, String> blackListNames = new HashMap<Long, String>();
		// The map is keyed by external id because bank entries refer to lists through LIST_ID. Two
		// lists sharing an id keep only the last name.
		for (RcptControlListInfo listInfo: listInfos)
			blackListNames.put(listInfo.getExternalId(), listInfo.getStringValue("NAME"));

		return blackListNames;
	}
	
	private List<Criterion> getCriterionList(IJeevesDao dao, String bic, String blackbankName, Map<Long, String> blackListNames) throws CountersException {
		
		List<RcptControlListBanksInfo> blackBankInfos = dao.listRcptControlListBanksInfo(bic);
		
		List<Criterion> criterions = new ArrayList<Criterion>();
		
		for (RcptControlListBanksInfo info: blackBankInfos) {
			// Cast to Long so that containsKey compares it with the Long keys taken from
			// getExternalId.
			Long listId = (Long)info.getValue("LIST_ID");
			// Entries for lists missing from the map are ignored. A bank present in two active
			// lists gets two criteria that differ only in the list name.
			if (blackListNames.containsKey(listId)) {
				String listName = blackListNames.get(listId);
				
				Criterion crit = new Criterion(CriterionType.RCPT_BANK_IN_BLACK_LIST);
				crit.setRcptBankBic(bic);
				crit.setRcptBankName(blackbankName);
				crit.setBlackListName(listName);
				
				criterions.add(crit);
			}
		}
		// The list is mutable here. checkContent wraps it before returning it.
		return criterions;
	}

}
