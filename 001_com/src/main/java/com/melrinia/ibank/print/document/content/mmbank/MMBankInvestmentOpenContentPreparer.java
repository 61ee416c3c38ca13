/*
 * Fills the deposit-opening request: an always-true flag, the interest period description from the
 * service, and the verbal amount. Contract data is added when the request is tied to an existing
 * investment.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfMMBankInvestment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
 * Подготовщик содержимого печатной формы заявки на открытие вклада
 * для МБ
 * 
 *
 */
public class MMBankInvestmentOpenContentPreparer implements IUserDataContentPreparer {
	
	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> userDoc) {
		userDoc.put("IS_INVESTMENT_OPEN_DOC", true);
		
		String interestPaymentPeriod = document.getValueByName("INTEREST_PAYMENT_PERIOD");
		userDoc.put("INTEREST_PAYMENT_PERIOD_DESC",
				service.getInterestPaymentPeriodDescription(interestPaymentPeriod));
		
		final BigInteger investmentId = (BigInteger) document.get("INVESTMENT_ID");
		// The contract number and begin date come from a service lookup by owner id and investment
		// id, and only when INVESTMENT_ID is set; otherwise SHOW_INVESTMENT_CONTRACT is not
		// written at all.
		if (investmentId != null) {
			userDoc.put("SHOW_INVESTMENT_CONTRACT", true);
			InfMMBankInvestment mmBankInvestment = service.getMMBankInvestmentInfo(
					document.getOwnerId(), investmentId.longValue());
			userDoc.put("CONTRACT_NUMBER", mmBankInvestment.getContractNumber());
			userDoc.put("CONTRACT_BEGIN_DATE", mmBankInvestment.getContractBeginDate());
		}
		
		// Unlike the purchase and sale forms, this uses sumToVerbalByCurrency, with the final flag
		// true.
		userDoc.put("VERBAL_INVESTMENT_AMOUNT_WITH_CURRENCY", 
				Util.sumToVerbalByCurrency(
						service,
						(BigDecimal) document.get("INVESTMENT_AMOUNT"), 
						(String) document.get("INVESTMENT_CUR"),
						true)
			);
	}

}
