/*
 * Prepares template data for a currency conversion with rate request and confirmation. It sets the
 * document name, turns the purchase and sale amounts into verbal text for their own currencies,
 * and adds each currency's code. Every lookup goes through a Util helper that is given the export
 * service, and the two currency fields are read once and reused for both the verbal amount and the
 * code.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class CurrencyConvertOnlineContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument inDocument,
	    Map<String, Object> freemarkerDataMap) {

	// The flag is stored as a String, not a Boolean, so the template receives text.
	freemarkerDataMap.put("SHOW_IBANK_SYSTEM_DATE_HEADER", "true");

	String purchaseCurrency = (String)inDocument.get("PURCHASE_CURRENCY");
	String saleCurrency = (String)inDocument.get("SALE_CURRENCY");
	
	freemarkerDataMap.put("DOC_NAME", "КОНВЕРСИОННАЯ ОПЕРАЦИЯ С ЗАПРОСОМ И ПОДТВЕРЖДЕНИЕМ КУРСА");
	// PURCHASE_AMOUNT and SALE_AMOUNT must be BigDecimal values, or the casts throw
	// ClassCastException; each amount is passed together with the currency read above.
	freemarkerDataMap.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", 
		Util.sumToVerbalByCurrency(exportService, (BigDecimal)inDocument.get("PURCHASE_AMOUNT"), 
			purchaseCurrency, true));
	freemarkerDataMap.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", 
		Util.sumToVerbalByCurrency(exportService, (BigDecimal)inDocument.get("SALE_AMOUNT"), saleCurrency, true));
		
	freemarkerDataMap.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(exportService, purchaseCurrency));
	freemarkerDataMap.put("SALE_CURRENCY_CODE",  Util.getCurrencyCode(exportService, saleCurrency));
    }
	
    
}
