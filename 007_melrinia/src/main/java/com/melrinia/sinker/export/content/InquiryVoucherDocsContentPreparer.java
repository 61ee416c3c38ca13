package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.StringUtils;

import java.util.Map;

/**
 * Подготовщик данных из базы данных для полей типа ваучер на оплату документов.
 * 
 */
public class InquiryVoucherDocsContentPreparer implements
		IBankDataContentPreparer {

	/*
	 * Ключ в файле конфигурации который определяет, нужно ли выводить номер
	 * ваучера.
	 */
	private static final String VOUCHER_NUM_KEY = "documents.inquiry_voucher_docs.voucher_num";

	private static final String EXTRA_FIELDS_KEY = "documents.inquiry_voucher_docs.extra_fields";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melrinia.sinker.export.content.IBankDataContentPreparer#accepts(com.melrinia.sinker.core.PersistentDocument)
	 */
	public boolean accepts(PersistentDocument prod) {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melrinia.sinker.export.content.IBankDataContentPreparer#fillContent(com.melrinia.sinker.core.PersistentDocument,
	 *      com.melrinia.sinker.export.content.History, java.util.Map)
	 */
	public void fillContent(PersistentDocument prod, History hist,
			Map content) {
		/*
		 * IS_PRINT_VOUCHER_NUM - определяет видимость поля "номер ваучера"
		 */
		content.put("IS_PRINT_VOUCHER_NUM",
				DocumentHistoryUtils.getBooleanSystemProperty(VOUCHER_NUM_KEY, false));

		/*
		 * IS_PRINT_NOTE - определеяет видимость поля "Особые отметки"
		 */
		String extraFields = DocumentHistoryUtils
				.getSystemProperty(EXTRA_FIELDS_KEY);
		// contains is a substring test, unlike hasExtraField, so any entry containing "note"
		// enables it. Content slot 5 must hold a String.
		boolean isPrintNote = StringUtils.isNotEmpty(extraFields)
				&& extraFields.contains("note")
				&& StringUtils.isNotEmpty((String) prod.getContent()[5]);
		content.put("IS_PRINT_NOTE", isPrintNote);

		// Fixed to false by this preparer.
		content.put("IS_SENT_BY_POST", Boolean.FALSE);
		content.put("IS_PRINT_DOC_TRANSFER_METHOD", Boolean.FALSE);
	}
}
