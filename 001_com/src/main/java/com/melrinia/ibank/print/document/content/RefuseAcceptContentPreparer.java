/*
 * Computes the accepted and remaining amounts for a refusal-of-acceptance form and writes them as
 * PREPARED_AMOUNT and PREPARED_REQ_AMOUNT.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик контента для печатной формы отказа от акцепта.
 */
public class RefuseAcceptContentPreparer implements IUserDataContentPreparer {
	@Override
	public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> result) {

		BigDecimal amount = (BigDecimal) document.get("AMOUNT");
		BigDecimal reqAmount = (BigDecimal) document.get("REQ_AMOUNT");

		BigDecimal preparedAmount;
		BigDecimal preparedReqAmount;

		if("1".equals(document.get("ACCEPT_TYPE"))){
			preparedAmount = amount;
			// Partial acceptance: AMOUNT 40 with REQ_AMOUNT 100 gives 40 and 60. compareTo ignores
			// scale, so 100.00 against 100 yields plain ZERO rather than 0.00.
			preparedReqAmount = amount.compareTo(reqAmount) == 0 ? BigDecimal.ZERO : reqAmount.subtract(amount);
		} else {
			// Any other ACCEPT_TYPE, including an absent one, means nothing was accepted, and the
			// whole AMOUNT is shown as the remaining sum.
			preparedAmount = BigDecimal.ZERO;
			preparedReqAmount = amount;
		}

		result.put("PREPARED_AMOUNT", preparedAmount);
		result.put("PREPARED_REQ_AMOUNT", preparedReqAmount);
	}
}
