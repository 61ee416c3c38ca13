/*
 * Fills the corporate card statement template with a fixed title, a label naming the card account
 * and the period start, and the period end under its own key, each value wrapped in <u> tags.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class CorpCardStatementContentPreparer implements
	IUserDataContentPreparer
{

    public void prepareContent(IExportService exportService,
	    InfExportDocument inDocument, Map<String, Object> freemarkerDataMap)
    {
	freemarkerDataMap.put("DOC_TITLE", "ВЫПИСКА");
	// If get returns null for ACCOUNT, the string concatenation prints the text null in the label.
	freemarkerDataMap
		.put("DOC_LABEL",
			"Выписка по счету корпоративной пластиковой карты "
				+ "<u>"
				+ inDocument.get("ACCOUNT")
				+ "</u>"
				+ " за период с "
				+ "<u>"
				+ inDocument.getValueByName("BEGIN_DATE")
				+ "</u>");
	freemarkerDataMap.put("END_DATE_LABEL",
		"по <u>" + inDocument.getValueByName("END_DATE") + "</u>");

    }
}
