/*
 * Builds the currency sale order text: a request sentence naming the client bank, a commission
 * sentence and the verbal amount. The sum and currency appear in the request only when SALE_SUM is
 * present. The recall variant recomputes only the verbal amount, from values already in userDoc.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик содержимого печатной формы распоряжения на продажу валюты <br>
 * для МБ
 * 
 *
 */
public class MMBankCurrencySaleContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> userDoc) {
		StringBuilder askingForSaleInfo = new StringBuilder();
		String clnBnkName = document.getValueByName("CLN_BNK_NAME");
		askingForSaleInfo.append("Просим ").append(clnBnkName)
			.append(" продать валюту");
		// Example: sum 100 and currency USD give "… продать валюту 100 (USD) за рубли …".
		String saleSum = document.getValueByName("SALE_SUM");
		if (saleSum != null) {
			askingForSaleInfo.append(" ").append(saleSum)
			.append(" (").append(document.getValueByName("SALE_CURRENCY")).append(")");
		}
		askingForSaleInfo.append(" за рубли на следующих условиях:");
		userDoc.put("ASKING_FOR_SALE_INFO", askingForSaleInfo.toString());
		
		// Shows the underlined commission account, or a blank underline to be filled in by hand
		// when none is set.
		StringBuilder commissionInfo = new StringBuilder("в российских рублях N ");
		String commissionAccount = document.getValueByName("COMMISSION_ACCOUNT");
		if (commissionAccount != null) {
			commissionInfo.append("<u>").append(commissionAccount).append("</u>");
		}
		else {
			commissionInfo.append("<u>____________________</u>");
		}
		commissionInfo.append(" в ").append(document.getValueByName("CLN_BNK_NAME"))
			.append(" либо удержать из суммы рублей, вырученных от продажи иностранной валюты.");
		userDoc.put("COMMISSION_INFO", commissionInfo.toString());
		
		// The form passes false here, while the recall variant passes true and reads the sum and
		// currency from userDoc instead of the document.
		userDoc.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", 
				Util.currencySum2Verbal(
						service,
						(BigDecimal) document.get("SALE_SUM"), 
						(String) document.get("SALE_CURRENCY"), 
						false)
			);
	}
	
	@Override
	public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> userDoc) {
		userDoc.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", 
				Util.currencySum2Verbal(
						service,
						(BigDecimal) userDoc.get("SALE_SUM"), 
						(String) userDoc.get("SALE_CURRENCY"), 
						true)
			);
	}
	
}
