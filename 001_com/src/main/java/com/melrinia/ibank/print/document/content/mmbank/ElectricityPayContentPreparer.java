/*
 * Builds one payment sentence for an electricity payment. It starts with the recipient and the
 * subscriber contract, adds meter readings when PAYMENT_METHOD is true, and adds a masked card
 * number when a card type is present. Everything is appended to a single StringBuilder, and the
 * result is stored under PAYMENT_INFORMATION.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class ElectricityPayContentPreparer implements IUserDataContentPreparer
{

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument inDocument,
      Map<String, Object> freemarkerDataMap)
    {
	
	StringBuilder paymentInformation = new StringBuilder();
	paymentInformation.append("Оплата услуг ")
		.append(inDocument.getValueByName("RCPT_NAME"))
		.append(" абонента ")
		.append(inDocument.getValueByName("PAYER_ACC_CONTRACT"))
		.append(".");
	
	// PAYMENT_METHOD must be a non-null Boolean, because the unboxing here throws otherwise. With
	// T1="120", T2 absent and T3="45", this part becomes " Показания счетчиков: 120, 45.".
	if ((Boolean)inDocument.get("PAYMENT_METHOD"))
	{
	    checkAndAppendCount(inDocument.getValueByName("T1"), " Показания счетчиков: ", paymentInformation);
	    checkAndAppendCount(inDocument.getValueByName("T2"), ", ", paymentInformation);
	    checkAndAppendCount(inDocument.getValueByName("T3"), ", ", paymentInformation);
	    checkAndAppendCount(inDocument.getValueByName("T4"), ", ", paymentInformation);
	    paymentInformation.append(".");
	}
	if (inDocument.get("PAYER_CARD_TYPE") != null)
	{
	    paymentInformation.append(" Оплата с карты N ")
		    .append(Util.maskCardNumber(inDocument.getValueByName("PAYER_CARD_NUMBER")));
	}
	freemarkerDataMap.put("PAYMENT_INFORMATION", paymentInformation.toString());
    }

    /**
     * Appends the delimiter and value only for a non-null reading, so absent meters add nothing.
     * The label is tied to T1 alone, so when T1 is absent the readings begin with the comma
     * delimiter.
     */
    private void checkAndAppendCount(String counterValue, String delimiter, StringBuilder paymentInformation)
    {
	if (counterValue != null)
	{
	    paymentInformation.append(delimiter).append(counterValue);
	}
    }
}
