/*
 * Maps the numeric TYPE of a placement deal to its description and sets the fixed document title.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Подготовщик содержимого печатной формы сделки на размещение средств
 * для МБ
 * 
 *
 */
public class MMBankInvestmentNoticeContentPreparer implements IUserDataContentPreparer {
	
	private static final String DOC_NAME = "Сделка на размещение средств";
	
	/**
	 * Holds only codes 0 and 1, and the map is unmodifiable, so adding a type means editing
	 * initTypes.
	 */
	private static final Map<Integer, String> INVESTMENT_NOTICE_TYPES = initTypes();
	
	private static Map<Integer, String> initTypes() {
		Map<Integer, String> types = new HashMap<>();
		types.put(0, "Подтверждение о размещении средств в депозит");
		types.put(1, "Заявление на неснижаемый остаток");
		return Collections.unmodifiableMap(types);
	}

	@Override
	public void prepareContent(IExportService service, InfExportDocument exportDocument, Map<String, Object> userDoc) {
		// TYPE may be any Number; intValue drops any fraction, and a code outside the map puts
		// null into TYPE_DESC.
		int typeCode = ((Number)exportDocument.get("TYPE")).intValue();
		userDoc.put("TYPE_DESC", INVESTMENT_NOTICE_TYPES.get(typeCode));
		userDoc.put("DOC_NAME", DOC_NAME);
	}

}
