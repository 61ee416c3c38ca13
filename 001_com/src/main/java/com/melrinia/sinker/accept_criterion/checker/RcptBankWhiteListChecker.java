/*
 * Raises one RCPT_BANK_NOT_IN_WHITE_LIST criterion when active white lists of banks exist and the
 * recipient bank's BIC is in none of them. It gathers the active list ids first. Then it looks up
 * the BIC's entries and stops at the first one whose LIST_ID is among those ids.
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
import java.util.List;

public class RcptBankWhiteListChecker implements ICriterionChecker {

	@Override
	public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {
		
		List<Long> whiteBankListIds = getActiveWhiteBankListIds(dao);
		List<Criterion> criterions = new ArrayList<Criterion>();
		
		// With no active white lists there is nothing to enforce, so every bank passes and the BIC
		// is never looked up.
		if (!whiteBankListIds.isEmpty()) {
			String rcptBankBic = content.get("RCPT_BANK_BIC");
			String rcptBankName = content.get("RCPT_BANK_NAME");
			
			// At most one criterion results, however many white lists are active.
			if (!isBankFoundInWhiteLists(dao, whiteBankListIds, rcptBankBic)) {
				Criterion criterion = new Criterion(CriterionType.RCPT_BANK_NOT_IN_WHITE_LIST);
				criterion.setRcptBankBic(rcptBankBic);
				criterion.setRcptBankName(rcptBankName);
				
				criterions.add(criterion);
			}
		}
		return Collections.unmodifiableList(criterions);
	}

	private boolean isBankFoundInWhiteLists(IJeevesDao dao, List<Long> whiteBankListIds, String bic) throws CountersException {
		List<RcptControlListBanksInfo> bankListInfos = dao.listRcptControlListBanksInfo(bic);
		
		boolean found = false;
		for (RcptControlListBanksInfo info: bankListInfos) {
			Object listId = info.getValue("LIST_ID");
			// contains compares through equals against the Long ids from
			// getActiveWhiteBankListIds. One hit in any active list is enough, so the loop breaks.
			if (whiteBankListIds.contains(listId)) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	private List<Long> getActiveWhiteBankListIds(IJeevesDao dao) throws CountersException {
		// white lists (1) in active state (2)
		List<RcptControlListInfo> listInfos = dao.listRcptControlListInfo(1, 2, 1);
		List<Long> listIds = new ArrayList<Long>();
		
		for (RcptControlListInfo listInfo: listInfos) {
			listIds.add(listInfo.getExternalId());
		}
		
		return listIds;
	}

}
