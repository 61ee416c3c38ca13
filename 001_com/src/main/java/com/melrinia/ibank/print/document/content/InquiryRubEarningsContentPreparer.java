package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * Генератор контента для pdf-формы заявления на получение справки по
 * рублевому счету.
 */
public class InquiryRubEarningsContentPreparer implements IBankDataContentPreparer {
	
	private static final String SYS_PROP_EXTRA_FIELDS = "documents.inquiry_rub_earnings.extra_fields";
	private static final String COUNTRY_CODE = "country_code";
	private static final String NOTE = "note";
	private static final String DOC_TRANSFER_METHOD = "doc_transfer_method";
	private static final String DOC_TRANSFER_ADDRESS = "doc_transfer_address";
	/*
	 * Системный параметр, указывающий на необходимость печати отметки о доставке документа
	 */
	private static final String SYS_PROP_DELIVERY_MARK = "documents.inquiries.delivery_mark";
	/*
	 * Системный параметр, указывающий на возможность печати отметки с датой печати документа
	 */
	private static final String SYS_PROP_PRINT_DATE_MARK = "documents.inquiries.print_date_mark";
	/*
	 * Значение поля DOC_TRANSFER_METHOD, указывающее на то, что выдача документа
	 * осуществляется лицу, действующему по доверенности. В этом случае адрес не выводится.
	 */
	private static final String DOC_TRANSFER_METHOD_VALUE = "Передача под расписку лицу, действующему по доверенности";
	
	/** {@inheritDoc} */
	public boolean isNeededToPrepare(IExportService printService, InfExportDocument document) {
		// This preparer runs for every document.
		return true;
	}
	/** {@inheritDoc} */
	public void prepareContent(IExportService printService, InfExportDocument document,
			Map<String, Object> contentParameters) {
		// The setting is read once and reused for every flag below.
		String extraAttributesProp = printService.getSystemProperty(SYS_PROP_EXTRA_FIELDS);
		contentParameters.put("HAS_COUNTRY_CODE", propContainsValue(COUNTRY_CODE, extraAttributesProp));
		//есть ли возможность печати дополнительного поля "note"
		contentParameters.put("HAS_NOTE", propContainsValue(NOTE, extraAttributesProp));
		contentParameters.put("HAS_DOC_TRANSFER_METHOD", propContainsValue(DOC_TRANSFER_METHOD, extraAttributesProp));
		
		/*
		 * Формирование данных для печати способа получения справки:
		 * при несоответствии значения выбранного способа выдачи документа значению DOC_TRANSFER_METHOD_VALUE, наличии
		 * в настройке "documents.inquiry_rub_earnings.extra_fields" значения "doc_transfer_address"
		 * и непустом адресе поле "DOC_TRANSFER_METHOD" выводится вместе со значением поля "DOC_TRANSFER_ADDRESS".
		 * Во всех остальных случаях выводится лишь значение "DOC_TRANSFER_METHOD".
		 */
		String deliveryMethod = (String)document.get("DOC_TRANSFER_METHOD");
		String deliveryAddress = (String)document.get("DOC_TRANSFER_ADDRESS");
		//флаг необходимости выведения адреса
		boolean additional = (!DOC_TRANSFER_METHOD_VALUE.equals(deliveryMethod) && propContainsValue(DOC_TRANSFER_ADDRESS, extraAttributesProp) && !Util.isEmpty(deliveryAddress));
		
		// A null method is concatenated as the text "null"; with no address the value is the
		// method alone, for example "Курьер" rather than "Курьер ".
		contentParameters.put("RETURN_REFERENCE_WAY", deliveryMethod + (additional ? (" " + deliveryAddress) : ""));
		
		
		/*
		 * Формирование переменных для печати меток о доставке и дате печати документа
		 */
		boolean isOperator = printService.isBankEmployer();
		// Both marks default to false when the property is not set.
		contentParameters.put("DELIVERY_MARK", 
				printService.getBooleanSystemProperty(SYS_PROP_DELIVERY_MARK, false));
		contentParameters.put("PRINT_DATE_MARK", printService.getBooleanSystemProperty(SYS_PROP_PRINT_DATE_MARK, false));
		/*
		 * Признак печати документа сотрудником банка
		 */
		contentParameters.put("IS_OPERATOR", isOperator);
	}
	
	/**
	 * Определяет входит ли указанное значение в список значений свойства по
	 * имени
	 * 
	 * @param propName
	 *            имя свойства
	 * @param propValue
	 *            значение свойства
	 * @return true, если значение входит в список значений свойства по имени,
	 *         false в противном случае
	 */
	private boolean propContainsValue(String propName, String propValue) {
		// An unset or empty setting means no extra field is enabled.
		if (Util.isEmpty(propValue)) {
			return false;
		}
		// Entries are split on ";" only and each is trimmed, so "note; country_code" matches both
		// names; a comma-separated list would be one single token.
		StringTokenizer st = new StringTokenizer(propValue, ";");
		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			// The match is exact and case-sensitive after trimming, so "Note" does not enable
			// "note".
			if (value.trim().equals(propName)) {
				return true;
			}
		}
		return false;
	}
}
