package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * Подготовщик данных из базы данных для полей типа письмо для зачисления
 * валютной выручки в рублях
 */
public class InquiryRubEarningsContentPreparer implements
		IBankDataContentPreparer {
	private static final String EXTRA_FIELDS_KEY = "documents.inquiry_rub_earnings.extra_fields";
	private static final String COUNTRY_CODE_FIELD = "country_code";
	private static final String NOTE_FIELD = "note";
	private static final String DOC_TRANSFER_METHOD_FIELD = "doc_transfer_method";
	private static final String DOC_TRANSFER_ADDRESS_FIELD = "doc_transfer_address";
	private static final String DELIVERY_MARK_KEY = "documents.inquiries.delivery_mark";
	private static final String PRINT_DATE_MARK_KEY = "documents.inquiries.print_date_mark";
	private static final String SPECIAL_TRANSFER_METHOD = "Передача под расписку лицу, действующему по доверенности";

	/**
	 * Set on every fillContent call and read by hasExtraField, so it must be assigned before the
	 * first check. Concurrent calls share it.
	 */
	private String extraFields;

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
		 * EXTRA_FIELDS - дополнительные поля, которые необходимо заполнить в
		 * документе, определяются в конфигурационном файле
		 */
		extraFields = DocumentHistoryUtils
				.getSystemProperty(EXTRA_FIELDS_KEY);

		/*
		 * HAS_COUNTRY_CODE - устанавливает видимость поля "Код страны"
		 */
		boolean hasCountryCode = hasExtraField(COUNTRY_CODE_FIELD);
		content.put("HAS_COUNTRY_CODE", hasCountryCode);

		/*
		 * HAS_NOTE - устанавливает видимость дополнительного поля
		 */
		boolean hasNote = hasExtraField(NOTE_FIELD);
		content.put("HAS_NOTE", hasNote);

		/*
		 * HAS_DOC_TRANSFER_METHOD - устанавливает видимость поля "Способ
		 * передачи подтверждающих документов"
		 */
		boolean hasDocTransferMethod = hasExtraField(DOC_TRANSFER_METHOD_FIELD);
		content.put("HAS_DOC_TRANSFER_METHOD",
				hasDocTransferMethod);

		/*
		 * RETURN_REFERENCE_WAY - способ передачи подтверждающих документов
		 */
		DocumentContent docContent = RecordConverter.buildRecord(prod.getType(), prod.getContent());
		String docTransferMethod = (String) docContent.get("DOC_TRANSFER_METHOD");
		String docTransferAddress = (String) docContent.get("DOC_TRANSFER_ADDRESS");
		// The address is appended only for a method other than the special one, with the address
		// field enabled and a non-empty address. Method "M" with address "A" gives "M A".
		boolean docTransferAddressExists = !(SPECIAL_TRANSFER_METHOD
				.equals(docTransferMethod))
				&& hasExtraField(DOC_TRANSFER_ADDRESS_FIELD)
				&& StringUtils.isNotEmpty(docTransferAddress);
		content.put("RETURN_REFERENCE_WAY", docTransferMethod
				+ (docTransferAddressExists ? " " + docTransferAddress : ""));

		/*
		 * DELIVERY_MARK - вывести ли галочку в поле "передать по доверенности"
		 * (default=false)
		 */
		content.put("DELIVERY_MARK",
				DocumentHistoryUtils.getBooleanSystemProperty(DELIVERY_MARK_KEY, false));

		/*
		 * PRINT_DATE_MARK - вывести ли галочку в поле "поставить дату позже или
		 * сегодня " (default=false)
		 */
		content.put("PRINT_DATE_MARK",
				DocumentHistoryUtils.getBooleanSystemProperty(PRINT_DATE_MARK_KEY, false));

		// Always false from this preparer.
		content.put("IS_OPERATOR", false);
	}

	/*
	 * Метод реализует проверку на существования требуемого поля
	 */
	private boolean hasExtraField(String fieldName) {
		if (StringUtils.isEmpty(extraFields)) {
			return false;
		}
		// Tokens match exactly after trim: "note; country_code" matches "country_code" but not
		// "country".
		StringTokenizer st = new StringTokenizer(extraFields, ";");
		while (st.hasMoreTokens()) {
			if (st.nextToken().trim().equals(fieldName)) {
				return true;
			}
		}
		return false;
	}
}
