/*
 * Puts the document's execution date, formatted as text, into the template content map under
 * EXECUTED_DATE, for documents whose status is executed.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.DateUtils;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.DocumentStatus;

import java.util.Map;

/**
 * Подготовщик контента для подстановки в шаблон данных о выполнении документа
 */
public class ExecutedDateContentPreparer implements IBankDataContentPreparer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melrinia.sinker.export.content.IBankDataContentPreparer#accepts(com.melrinia.sinker.core.PersistentDocument)
	 */
	public boolean accepts(PersistentDocument prod) {
		// Compares the document's numeric status with the code of the EXECUTED status, so every
		// other status returns false.
		return prod.getStatus() == DocumentStatus.EXECUTED.getCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melrinia.sinker.export.content.IBankDataContentPreparer#fillContent(com.melrinia.sinker.core.PersistentDocument,
	 *      com.melrinia.sinker.export.content.History, java.util.Map)
	 */
	public void fillContent(PersistentDocument prod, History hist,
			Map content) {
		// The execution date is taken from both the parsed history and the document, then
		// formatted with the shared DateUtils date format.
		content.put("EXECUTED_DATE", DateUtils.getDateFormat()
				.format(DocumentHistoryUtils.getExecuteDate(hist, prod)));
	}
}
