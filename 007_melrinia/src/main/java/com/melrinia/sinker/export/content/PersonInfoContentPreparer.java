/*
 * Turns the beneficiary type of a document into an upper-case title in params and appends (ИП)
 * when IS_BUSINESSMAN is 1.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;

import java.util.Map;

public class PersonInfoContentPreparer implements IBankDataContentPreparer {

	public boolean accepts(PersistentDocument document) {
		return true;
	}

	@Override
	public void fillContent(PersistentDocument document, History history, Map params) {
		DocumentContent content = RecordConverter.buildRecord(document.getType(), document.getContent());
		String getterType = (String) content.get("PROFIT_GETTER_TYPE");
		String title;
		// Only the four listed types are allowed; any other value throws, and a null type makes
		// the string switch throw NullPointerException. Example: Беженец with IS_BUSINESSMAN 1
		// gives БЕЖЕНЦЕ (ИП).
		switch (getterType) {
			case "Гражданин РФ":
				title = "ГРАЖДАНИНЕ РФ";
				break;
			case "Иностранный гражданин":
				title = "ИНОСТРАННОМ ГРАЖДАНИНЕ";
				break;
			case "Лицо без гражданства":
				title = "ЛИЦЕ БЕЗ ГРАЖДАНСТВА";
				break;
			case "Беженец":
				title = "БЕЖЕНЦЕ";
				break;
			default:
				throw new RuntimeException("Неизвестный тип выгодоприобретателя: " + getterType);
		}
		Object isBusinessMan = content.get("IS_BUSINESSMAN");
		if ("1".equals(isBusinessMan)) {
			title += " (ИП)";
		}
		params.put("TITLE", title);
	}
}
