package com.melrinia.sinker.export.content;

import java.util.Arrays;
import java.util.List;

/**
 * Подготовщик пользовательских данных для полей типа запрос на оплату в банк
 * по документам
 */
public class InquiryVoucherDocsUserContentPreparer extends
		AbstractInquiryUserContentPreparer {

	/*
	 * Возвращает список ключей полей
	 * 
	 * @return список ключей полей
	 */
	@Override
	protected List getSortKeys() {		
		// Keys for this document type. Arrays.asList gives a fixed-size list.
		return Arrays.asList(new String[] { "LIST",
				"CTS" });
	}

}
