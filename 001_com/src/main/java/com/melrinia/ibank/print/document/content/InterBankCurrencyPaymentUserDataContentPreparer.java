package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

/**
 * Генератор параметров для документа межбанковского валютного платежа
 */
public class InterBankCurrencyPaymentUserDataContentPreparer implements
		IUserDataContentPreparer {
		/**
	     * Метод формирует параметры для печати документа
	     */
	    public void prepareContent(IExportService printService,
				InfExportDocument document, Map<String, Object> userData) 
		{
			//сумма в письменной форме с валютой
	    	String verbalSum = Util.sumToVerbalByCurrency(printService, (BigDecimal)document.get("AMOUNT"), (String)document.get("AMOUNT_CURRENCY"), true, printService.getPrintLocale());
			userData.put("VERBAL_AMOUNT_WITH_CURRENCY", verbalSum);
			
			/*
	    	 * При печати на английском языке значение поля "PAYMENT_SPEED"
	    	 * выводится в английском варианте.
	    	 */
	    	String speed = (String)document.get("PAYMENT_SPEED");
	    	// The translation is applied only for the exact Locale.US; other locales keep the
	    	// original value.
	    	if(Locale.US.equals(printService.getPrintLocale()) && !Util.isEmpty(speed)) {
	    		// Any value other than exactly "Обычный" prints as "Urgent".
	    		userData.put("PAYMENT_SPEED", "Обычный".equals(speed) ? "Standard" : "Urgent");
	    	}
		}
	
		@Override
		public void prepareRecallContent(IExportService printService, InfExportDocument document,
				Map<String, Object> userData) {
			//сумма в письменной форме с валютой
			String verbalSumWithCurrency = Util.currencySum2Verbal(printService, (BigDecimal)userData.get("AMOUNT"), (String)userData.get("AMOUNT_CURRENCY"), false);
			userData.put("VERBAL_AMOUNT_WITH_CURRENCY", verbalSumWithCurrency);
			
		}
	}
