/*
 * Computes the two amounts shown on an acceptance document and stores them as PREPARED_AMOUNT and
 * PREPARED_REQ_AMOUNT.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;

import java.math.BigDecimal;
import java.util.Map;

public class RefuseAcceptContentPreparer implements IUserDataContentPreparer {
	
	@Override
	public void prepare(PersistentDocument document, Map userDataContent) {
		DocumentContent content = RecordConverter.buildRecord(document.getType(), document.getContent());
		// AMOUNT and REQ_AMOUNT must both be numeric strings, or BigDecimal throws.
		BigDecimal amount = new BigDecimal(content.getValueByName("AMOUNT"));
		BigDecimal reqAmount = new BigDecimal(content.getValueByName("REQ_AMOUNT"));
		BigDecimal preparedAmount = amount; 
		BigDecimal preparedReqAmount;
		// With ACCEPT_TYPE 1, AMOUNT is kept and the difference is shown; for example, AMOUNT 400
		// of REQ_AMOUNT 1000 gives 600. Any other type shows AMOUNT as the requested sum and zero
		// as the prepared amount.
		if ("1".equals(content.get("ACCEPT_TYPE"))) {
			if (amount.compareTo(reqAmount) == 0) {
				preparedReqAmount = BigDecimal.ZERO;
			} else {
				preparedReqAmount = reqAmount.subtract(amount);
			}
		} else {
			preparedReqAmount = amount;
			preparedAmount = BigDecimal.ZERO;
		}
		userDataContent.put("PREPARED_AMOUNT", preparedAmount);
		userDataContent.put("PREPARED_REQ_AMOUNT", preparedReqAmount);
	}
}
