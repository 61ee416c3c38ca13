package com.melrinia.sinker.export.content;

import com.melrinia.sinker.BanksLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.StringUtils;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Подготовщик данных для документа типа "Валютный платеж"
 */
public class CurrencyPaymentUserContentPreparer implements IUserDataContentPreparer {
	/**
	 * Индекс в массиве значений полей тела документа типа "Валютный платеж"
	 * для поля типа TEXT, в котором хранится наименование банка
	 */
	private final static int TEXT_CONTENT_INDEX = 57;

	/**
	 * Индекс в массиве значений полей тела документа типа "Валютный платеж"
	 * для поля типа DATE, в котором хранится дата
	 */
	private final static int DATE_CONTENT_INDEX = 0;

	/**
	 * Текст сообщения об ошибке при заполнении
	 * поля BRANCH_BNK_BIC
	 */
	private final static String BRANCH_BIC_ERROR_MESSAGE = "Ошибка при заполнении поля BRANCH_BNK_BIC";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melrinia.sinker.export.content.IUserDataContentPreparer#prepare(com.melrinia.sinker.core.PersistentDocument,
	 *      java.util.Map)
	 */
	public void prepare(PersistentDocument prod, Map content) {
		// The content array is read by position, so TEXT_CONTENT_INDEX and DATE_CONTENT_INDEX must
		// match the field layout of this document type. The cast fails if the slot does not hold a
		// String.
		Object[] prodContent = prod.getContent();
		String bankName = (String) prodContent[TEXT_CONTENT_INDEX];

		/*
		 * Если имя банка не задано, то нет шансов получить BIC
		 */
		if (StringUtils.isEmpty(bankName)) {
			return;
		}

		// Stays null until a lookup finds a value. A null here makes the name-based search below
		// run.
		String bankBIC = null;

		/*
		 * Предпочтительный метод получения BIC банка это поиск в
		 * задокументированой истории изменений в справочнике "Банки"
		 */
		String bankIDTxt = prod.getAttribule("BID");
		// Without the BID attribute the history lookup is skipped, and only the search by name is
		// used.
		if (bankIDTxt != null) {
			Date date = (Date) prodContent[DATE_CONTENT_INDEX];
			// Long.valueOf throws NumberFormatException if the attribute is not a decimal number.
			Long bankID = Long.valueOf(bankIDTxt);
			DocumentContent dc = DocumentHistoryUtils
					.findBankDetailsValidAt(bankID, date);
			if (dc != null) {
				// BRANCH_BNK_NAME is written whenever a history record is found, even if its BIC
				// is null and the name search then runs.
				bankBIC = dc.getValueByName("BIC");
				content.put(
						"BRANCH_BNK_NAME",
						dc.getValueByName("NAME"));
			}
		}

		/*
		 * В случае отсутствия сведений об истории изменений в справочнике
		 * "Банки", пытаемся найти БИК по наименованию банка в справочнике
		 * "Банки"
		 */
		if (bankBIC == null) {
			BanksLoader cl = new BanksLoader();
			ServiceRequest req = new ServiceRequest(null, null,
					new Properties(), null);
			try {
				// Loads the "Банки" directory and takes the BIC of the row whose NAME equals the
				// document's bank name.
				RecordSet rs = (RecordSet) cl.handle(req).data;
				bankBIC = (String) rs.findValue("BIC",
						"NAME", bankName);
			} catch (ServiceException e) {
				// ServiceException is checked and prepare declares none, so it is wrapped in an
				// unchecked exception.
				throw new RuntimeException(BRANCH_BIC_ERROR_MESSAGE, e);
			}
		}

		// A null or empty BIC leaves BRANCH_BNK_BIC out of the content rather than setting it to
		// empty.
		if (StringUtils.isNotEmpty(bankBIC)) {
			content.put("BRANCH_BNK_BIC", bankBIC);
		}
	}
}
