/*
 * Adds to the print content the genitive currency name for the ACCREDITIV_CURRENCY value, looked
 * up through Util with the export service.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class MMBankCurrencyAccreditivContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> content) {
		// The cast needs that value to be a String or null; any other type throws
		// ClassCastException.
		content.put("ACCREDITIV_CURRENCY_GENITIVE_NAME", Util.getGenitiveCurrencyName(exportService, (String) exportDocument.get("ACCREDITIV_CURRENCY")));
	}
}
