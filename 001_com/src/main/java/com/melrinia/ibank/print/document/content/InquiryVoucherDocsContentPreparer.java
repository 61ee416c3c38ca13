package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Генератор контента для pdf-формы заявления на получение справки по
 * подтверждающим документам.
 */
public class InquiryVoucherDocsContentPreparer extends CurrencyMonitoringContentPreparer {

	/*
	 * Системный параметр для настройки печати номера документа.
	 */
	private static final String INQUIRY_VOUCHER_DOCS_VOUCHER_NUM = "documents.inquiry_voucher_docs.voucher_num";

	/*
	 * Системный параметр для настройки печати дополнительных полей.
	 */
	private static final String INQUIRY_VOUCHER_DOCS_EXTRA_FIELDS = "documents.inquiry_voucher_docs.extra_fields";

	/*
	 * Способ выдачи документа, при котором адрес к способу выдачи не добавляется.
	 */
	private static final String SPECIAL_DOC_TRANSFER_METHOD = "Передача под расписку лицу, действующему по доверенности";

	/*
	 * Способ выдачи документа заказным почтовым отправлением.
	 */
	private static final String SENT_BY_POST_TRANSFER_METHOD = "Заказным почтовым отправлением с уведомлением о вручении по адресу:";
	
	
	/*
	 * Системное свойство, значение которого передается в параметр печати подписи.
	 */
	private static final String DOCUMENTS_INQUIRIES_PRINT_SIGN = "documents.inquiries.print_sign";
	/*
	 * Системное свойство, указывающее на необходимость печати отметки о дате печати документа
	 */
	private static final String SYS_PROP_PRINT_DATE_MARK = "documents.inquiries.print_date_mark";
	/*
	 * Системное свойство, указывающее на необходимость печати отметки об отправке документа
	 */
	private static final String SYS_PROP_PRINT_DELIVERY_MARK = "documents.inquiries.delivery_mark";

	/*
	 * Дата начала печати по форме 181-И (01.03.2018). Документы с этой датой и позже печатаются по новой форме.
	 */
	private static final Date START_DATE_181_I;
	
	/**
	 * Инициализация константы
	 */
	static {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar months start at zero, so 2 is March; clear() resets the time fields so the date
		// is exactly midnight on 01.03.2018.
		cal.set(2018, 2, 1);
		START_DATE_181_I = cal.getTime();
	}
	
	
	@Override
	void prepareCustomData(IExportService printService, InfExportDocument document,
			Map<String, Object> contentParameters) {
		
		// проверка вывода номера документа
		contentParameters.put("IS_PRINT_VOUCHER_NUM",
				printService.getBooleanSystemProperty(INQUIRY_VOUCHER_DOCS_VOUCHER_NUM, false));
		String extraFields = printService.getSystemProperty(INQUIRY_VOUCHER_DOCS_EXTRA_FIELDS);
		boolean hasExtraFields = !Util.isEmpty(extraFields);
		// This is a substring test on the raw setting, so any entry containing "note" enables it;
		// the note also needs non-empty ADDED_INFO.
		contentParameters.put("IS_PRINT_NOTE", hasExtraFields && extraFields.contains("note")
				&& !Util.isEmpty(document.getValueByName("ADDED_INFO")));

		
		/*
		 * Определение формы документа: по дате документа (до START_DATE_181_I) и
		 * наличию признака корректировки CORRECTION_INDICATOR.
		 */	
		boolean isOldType = false;
		
		try {
			// DATE_DOC is read here as text, and a missing date counts as the new form.
			String docrDateTxt = document.getValueByName("DATE_DOC");
			if(docrDateTxt != null)
				isOldType = DateExportUtils.parseDate(docrDateTxt).before(START_DATE_181_I);
		} catch (Exception e) {
			throw printService.createException("Неверный формат даты документа", e);
		}
		
		
		String correctionIndicator = document.getValueByName("CORRECTION_INDICATOR");
		// The old-date forms split on whether a correction is present: without one the result is
		// IS_OLD, with one it is IS_138_I; exactly one of the three flags is true.
		contentParameters.put("IS_OLD", isOldType && correctionIndicator == null);
		contentParameters.put("IS_138_I", isOldType && correctionIndicator != null);
		/*
		 * Признак печати по форме 181-И
		 */
		contentParameters.put("IS_181_I", !isOldType);		
		
		boolean isBankEmployer = printService.isBankEmployer();
		// Delivery-method parameters are set only for bank employees; client printouts do not
		// contain these keys.
		if (isBankEmployer) {

			
			/*
			 * Формирование данных для печати способа выдачи документа: при несоответствии значения выбранного
			 * способа выдачи документа значению SPECIAL_DOC_TRANSFER_METHOD поле "DOC_TRANSFER_METHOD" выводится
			 * вместе со значением поля "DOC_TRANSFER_ADDRESS". В остальных случаях выводится лишь значение
			 * "DOC_TRANSFER_METHOD".
			 */
			String deliveryMethod = (String) document.get("DOC_TRANSFER_METHOD");
			
			// Определение, отправляется ли документ заказным почтовым отправлением.
			contentParameters.put("IS_SENT_BY_POST", SENT_BY_POST_TRANSFER_METHOD.equalsIgnoreCase(deliveryMethod));
			
			contentParameters.put("IS_PRINT_DOC_TRANSFER_METHOD",
					hasExtraFields && extraFields.contains("doc_transfer_method"));
			// The comparison ignores case, unlike the exact match used in the rub-earnings
			// preparer.
			boolean specialExists = SPECIAL_DOC_TRANSFER_METHOD.equalsIgnoreCase(deliveryMethod);
			if (!specialExists) {
				// An address that is missing becomes empty through defaultString, which leaves a
				// trailing space, as in "Курьер ".
				deliveryMethod += " " + Util.defaultString(document.getValueByName("DOC_TRANSFER_ADDRESS"));
			}
			contentParameters.put("DOC_TRANSFER_METHOD", deliveryMethod);
		}
		// The value defaults to "always" when the property is not set.
		contentParameters.put("PRINT_EMPTY_ROW", printService.getSystemProperty("documents.inquiry_voucher_docs.print_empty_row", "always"));
		
		contentParameters.put("PRINT_SIGN", printService.getSystemProperty(DOCUMENTS_INQUIRIES_PRINT_SIGN));
		/*
		 * Установка необходимости печати отметок о дате печати и отправке. Данные отметки не будут печататься в
		 * случае участия клиента в сеансе печати.
		 */
		contentParameters.put("PRINT_DATE_MARK", isBankEmployer
				&& printService.getBooleanSystemProperty(SYS_PROP_PRINT_DATE_MARK, false));
		contentParameters.put("PRINT_DELIVERY_MARK", isBankEmployer
				&& printService.getBooleanSystemProperty(SYS_PROP_PRINT_DELIVERY_MARK, false));
	}

}
