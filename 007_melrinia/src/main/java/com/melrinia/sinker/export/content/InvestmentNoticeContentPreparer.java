/*
 * Stores the description of the deposit event named by the integer TYPE field under TYPE_DESC,
 * plus a fixed document name under DOC_NAME.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.DepositEventType;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;

import java.util.Map;

public class InvestmentNoticeContentPreparer implements IUserDataContentPreparer {

	private static final String NOTIFICATION_NAME = "Оповещение";

	public void prepare(PersistentDocument document, Map data) {
		DocumentContent  content = RecordConverter.buildRecord(document.getType(),
				document.getContent());

		// TYPE must hold an integer string, or Integer.valueOf throws NumberFormatException.
		data.put("TYPE_DESC", DepositEventType.valueOf(Integer.valueOf(
				content.getValueByName("TYPE"))).getDescription());
		data.put("DOC_NAME", NOTIFICATION_NAME);
	}
}
