/*
 * Turns the beneficiary type string held at content index 5 into an uppercase title phrase, stored
 * under TITLE.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;

import java.util.Map;

public class LegalInfoContentPreparer implements IBankDataContentPreparer {

	public boolean accepts(PersistentDocument document) {
		return true;
	}

	public void fillContent(PersistentDocument document, History bankData, Map data) {
		// Element 5 must be a String, or the cast throws ClassCastException.
		data.put("TITLE", translateTitle((String)document.getContent()[5]));
	}

	private String translateTitle(String type) {
		String title;
		// An unknown type throws, so the preparation fails instead of printing no title. A null
		// type throws NullPointerException in the switch.
		switch (type) {
			case "Резидент":
				title = "РЕЗИДЕНТЕ";
				break;
			case "Нерезидент":
				title = "НЕРЕЗИДЕНТЕ";
				break;
			case "Кредитная организация - резидент":
				title = "КРЕДИТНОЙ ОРГАНИЗАЦИИ - РЕЗИДЕНТЕ";
				break;
			case "Кредитная организация - нерезидент":
				title = "КРЕДИТНОЙ ОРГАНИЗАЦИИ - НЕРЕЗИДЕНТЕ";
				break;
			default:
				throw new RuntimeException("Неизвестный тип выгодоприобретателя: " + type);
		}

		return title;
	}
}
