/*
 * Composes BENEFICIARY_INFO from recipient fields already in userDoc, so it must run after they
 * are filled.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Подготовщик содержимого печатной формы Перевода в валюте <br>
 * (Перевод физ. лицам с возможностью выбора валюты) для МБ
 * 
 * 
 */
public class MMBankCurrencyTransferContentPreparer implements IUserDataContentPreparer {
	
	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> userDoc) {
		String rcptAccount = (String) userDoc.get("RCPT_ACCOUNT");
		String rcptCity = (String) userDoc.get("RCPT_CITY");
		
		// The account and the city are added only when non-empty; account "123", country "DE" and
		// no city give "Acc. №: 123 DE".
		userDoc.put("BENEFICIARY_INFO", (Util.isEmpty(rcptAccount) ? "" : "Acc. №: " + rcptAccount + " ") + 
				userDoc.get("RCPT_COUNTRY") +
				(Util.isEmpty(rcptCity) ? "" : (" " + rcptCity)));
	}
}
