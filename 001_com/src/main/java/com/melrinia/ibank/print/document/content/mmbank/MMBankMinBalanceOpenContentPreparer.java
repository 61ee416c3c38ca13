/*
 * Puts the nominative name of the MIN_BALANCE_CUR currency, as returned by Util, into userDoc for
 * the minimum-balance placement form.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Подготовщик содержимого печатной формы заявления на <br>
 * размещение неснижаемого остатка для МБ.
 * 
 * 
 */
public class MMBankMinBalanceOpenContentPreparer implements IUserDataContentPreparer {
	
	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> userDoc) {
		userDoc.put("MIN_BALANCE_CUR_NOMINATIVE_NAME",
				Util.getNominativeCurrencyName(service, (String) document.get("MIN_BALANCE_CUR")));
	}
}
