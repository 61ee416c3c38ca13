/*
 * Fills the deposit notice form with a fixed document name and a text description of the notice
 * TYPE. The descriptions come from a map of codes 0–4 that initTypes builds once, when the class
 * is initialised.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Генератор контента для pdf-формы оповещения по депозиту
 */
public class InvestmentNoticeContentPreparer implements IUserDataContentPreparer {
	
	private static final String DOC_NAME = "Оповещение";
	
	private static final Map<Integer, String> INVESTMENT_NOTICE_TYPES = initTypes();
	
    public void prepareContent(IExportService printService,
		InfExportDocument document, Map<String, Object> contentParameters) {
		// параметр TYPE уведомления для расшифровки типа
		Number notifType = (Number)document.get("TYPE");
		// TYPE must be present, or intValue throws NullPointerException. Fractions are truncated,
		// so 2.7 reads as 2. Codes outside 0–4 put null into TYPE_DESC.
		contentParameters.put("TYPE_DESC",
				INVESTMENT_NOTICE_TYPES.get(notifType.intValue()));
		// название документа
		contentParameters.put("DOC_NAME", DOC_NAME);
	}

	/**
	 * Инициализация таблицы значений параметра TYPE
	 * @return неизменяемая таблица описаний типов уведомления
	 */
	private static Map<Integer, String> initTypes() {
		Map<Integer, String> res = new HashMap<>();
		res.put(0, "Об открытии депозита");
		res.put(1, "Об установке неснижаемого остатка");
		res.put(2, "О начислении процентов по депозиту");
		res.put(3, "Об окончании срока размещения");
		res.put(4, "Об изменении условий размещения");
		// The map is wrapped as read-only, so prepareContent cannot alter the shared table.
		return Collections.unmodifiableMap(res);
	}
}
