package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ibank.export.StampStatus;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;

/**
 * Подготовщик данных из системы для полей типа запрос в банк.
 */
public class InquiryBankContentPreparer implements IBankDataContentPreparer {

	private static final String PRINT_SIGN_KEY = "documents.inquiries.print_sign";
	/**
	 * Instance state. SimpleDateFormat is not thread-safe, so one preparer should not serve
	 * concurrent calls.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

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
		 * Выясняем тип документа и у него отрезаем первые четыре буквы, чтобы
		 * добраться до значений из настроечного файла
		 */
		String docType = prod.getType();
		// Drops the first four characters, e.g. "xxxxinquiry" gives "inquiry". A type name shorter
		// than four characters throws StringIndexOutOfBoundsException.
		String docTypeSuffix = docType.substring(4);

		/*
		 * PRINT_EMPTY_ROW - если указано always, то незаполненные поля всегда
		 * выводятся пустыми, в иных случаях печатаются прочерки. Значение
		 * по умолчанию always.
		 */
		String emptyRow = DocumentHistoryUtils.getSystemPropertyOrDefault(
				"documents." + docTypeSuffix + ".print_empty_row",
				"always");
		content.put("PRINT_EMPTY_ROW", emptyRow);
		
		/*
		 * Заполняеем поле PRINT_SIGN, для вывода подписей
		 */
		String temp=DocumentHistoryUtils
		.getSystemProperty(PRINT_SIGN_KEY);
		// Null when the property is not set.
		content.put("PRINT_SIGN",temp);
		
		

		/*
		 * SUBMISSION_DATE - дата отправки в банк
		 */
		String sendDate = formatRecordDate(hist, DocumentStatus.READY);
		// Null when the history has no READY record.
		content.put("SUBMISSION_DATE", sendDate);

		/*
		 * ADOPTION_DATE - дата принятия в банк.
		 */

		DocumentStatus bankAcceptanceConst = DocumentStatus
				.valueOf(Integer.parseInt(DocumentHistoryUtils
						.getSystemProperty("documents." + docTypeSuffix
								+ ".bank_acceptance_state")));
		// The acceptance status comes from "documents.<suffix>.bank_acceptance_state". A missing
		// or non-numeric value makes Integer.parseInt throw.
		String acceptedDate = formatRecordDate(hist, bankAcceptanceConst);
		content.put("ADOPTION_DATE", acceptedDate);
		setDefaultMarks(content);
		fillStampFields(content, hist, prod, bankAcceptanceConst);
	}

	private void setDefaultMarks(Map content) {
		content.put("PRINT_DATE_MARK", Boolean.FALSE);
		content.put("PRINT_DELIVERY_MARK", Boolean.FALSE);
	}

	/*
	 * Заполняет поля для вывода штампов
	 */
	private void fillStampFields(Map content, History hist,
			PersistentDocument prod, DocumentStatus bankAcceptanceConst) {
		// With no history record for the current status, no stamp fields are set at all.
		DocumentStatus prodStatus = DocumentStatus.valueOf(prod.getStatus());

		HistoryRecord rec = DocumentHistoryUtils.findStatusRecord(hist,
				prodStatus);
		if (rec == null) {
			return;
		}

		if (Arrays.asList(DocumentStatus.READY, DocumentStatus.ON_EXECUTE,
				DocumentStatus.ACCEPTED).contains(prodStatus)) {

			// An absent bank-acceptance record means the document is only marked as sent.
			if (StringUtils.isEmpty(formatRecordDate(hist, bankAcceptanceConst))) {
				content.put("STAMP_STATUS",
						StampStatus.SENT_TO_BANK);
				String stampDate = formatRecordDate(hist, prodStatus);
				// ADOPTION_DATE is null in this branch, so STAMP_DATE_138i always takes
				// ACCEPTED_DATE.
				content.put("ACCEPTED_DATE", stampDate);
				// Проставляем на штампе дату принятия в банк ADOPTION_DATE,
				//  либо дату текущего статуса ACCEPTED_DATE, если первой нет
				content.put("STAMP_DATE_138i", (content.get("ADOPTION_DATE") == null) ? content.get("ACCEPTED_DATE") : content.get("ADOPTION_DATE"));
			} else {
				content.put("STAMP_STATUS", StampStatus.ACCEPTED);
				String ownerKey = getOwnerKeyInfo(hist, prodStatus);
				content.put("INQ_OWNER_KEY_INF", ownerKey);
				String key = rec.getKeyId();
				// ADOPTION_DATE is non-null in this branch, so the stamp shows it.
				content.put("OPER_KEY", key);
				// Проставляем на штампе дату из поля ADOPTION_DATE,
				//a если его нет, то дату отправки в банк SUBMISSION_DATE
				content.put("STAMP_DATE_138i", (content.get("ADOPTION_DATE") == null) ? content.get("SUBMISSION_DATE") : content.get("ADOPTION_DATE"));
			}
		}

		if (DocumentStatus.EXECUTED == prodStatus) {
			content.put("STAMP_STATUS", StampStatus.EXECUTED);
			// The executed date comes from getExecuteDate, not from the status record's time.
			String stampDate = dateFormat.format(DocumentHistoryUtils
					.getExecuteDate(hist, prod));
			content.put("EXECUTED_DATE", stampDate);
			// Проставляем на штампе дату исполнения
			content.put("STAMP_DATE_138i", stampDate);
			String ownerKey = getOwnerKeyInfo(hist, prodStatus);
			content.put("INQ_OWNER_KEY_INF", ownerKey);
			String key = rec.getKeyId();
			content.put("OPER_KEY", key);
		}

		if (DocumentStatus.REJECTED == prodStatus) {
			content.put("STAMP_STATUS", StampStatus.REJECTED);
			String stampDate = formatRecordDate(hist, prodStatus);
			content.put("DOCUMENT_REJECT_DATE", stampDate);
			content.put("STAMP_DATE_138i", stampDate);
			String ownerKey = getOwnerKeyInfo(hist, prodStatus);
			content.put("INQ_OWNER_KEY_INF", ownerKey);
		}
	}

	private String formatRecordDate(History hist, DocumentStatus prodStatus) {
		HistoryRecord rec = DocumentHistoryUtils.findStatusRecord(hist,
				prodStatus);
		return (rec == null) ? null : dateFormat.format(rec.getActionTime());
	}		

	/**
	 * The callers reach this only after fillStampFields found a record for the same status, so rec
	 * is not null there.
	 */
	private String getOwnerKeyInfo(History hist, DocumentStatus prodStatus) {
		HistoryRecord rec = DocumentHistoryUtils.findStatusRecord(hist,
				prodStatus);
		return rec.getKeyOwner();
	}
}
