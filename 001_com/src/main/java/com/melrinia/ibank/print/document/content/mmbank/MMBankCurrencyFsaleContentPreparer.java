/*
 * Fills the user-data map for the print form of a foreign currency sale order. Document fields are
 * read by name and turned into formatted text lines and verbal amounts, each stored under a fixed
 * key. prepareContent drives the work through private helpers, and each helper builds one string
 * with appendData, which joins only the non-blank parts. Payment rows are parsed from KEY=VALUE
 * text held in up to five payment fields. The commission wording depends on whether the received
 * bank BIC matches one of two fixed values, and prepareRecallContent reads its amount from the map
 * instead of the document.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.CurrencyExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Подготовщик данных для документов «Распоряжение на продажу иностранной валюты» в
 * шаблонах ИБ для печати.
 */
public class MMBankCurrencyFsaleContentPreparer implements IUserDataContentPreparer {

	private static final String ASKING_FOR_TRANSFER_TEMPLATE = "<b>Просим</b> {0} перечислить с нашего транзитного валютного счета"
			+ " N\u00a0<u>{1}</u> на счет N\u00a0<u>{2}</u> для продажи сумму иностранной валюты:";
	/**
	 * {0} is the transfer account and {1} is the comma-joined bank details built by
	 * getTransferBankInfo.
	 */
	private static final String TRANSFER_INFO_TEMPLATE = "<b>Зачислить</b> на текущий валютный счет* N <u>{0}</u> в банке <u>{1}</u> иностранную валюту ";
	/**
	 * Both commission templates take the same two arguments: the underlined (or blank) commission
	 * account and the client bank name.
	 */
	private static final String INSIDE_COMMISSION_INFO_TEMPLATE = "Комиссию за обязательную продажу просим списать со счета нашей организации в российских рублях N {0} в {1}";
	private static final String OUTSIDE_COMMISSION_INFO_TEMPLATE = "Комиссию за продажу иностранной валюты и комиссию за перевод просим списать со счета нашей организации в российских рублях N {0} в {1} "
			+ "либо удержать из суммы рублей, вырученных от продажи иностранной валюты.";
	/**
	 * For example, a row "NM=12;DT=x;AM=100" in USD gives "N 12 от x сумма - " followed by the
	 * result of formatMoney("100") and " USD".
	 */
	private static final String PAYMENT_TEMPLATE = "N {0} от {1} сумма - {2} {3}";

	/**
	 * The array order sets the output order, and the parts are joined with ", ".
	 */
	private static final String[] TRANSFER_BANK_INFO_FIELDS = {"TRANSFER_BNK_NAME", "TRANSFER_BNK_CITY",
			"TRANSFER_BNK_ADDR", "TRANSFER_BNK_BIC_TYPE", "TRANSFER_BNK_BIC"};
	/**
	 * Only these five fields are read, so any further sums or payments in the document are not
	 * printed.
	 */
	private static final String[] SUMS_FIELDS = {"SUM_1", "SUM_2", "SUM_3", "SUM_4", "SUM_5"};
	private static final String[] PAYMENTS_FIELDS = {"PMNTS_1", "PMNTS_2", "PMNTS_3", "PMNTS_4", "PMNTS_5"};

	@Override
	public void prepareContent(IExportService channel, InfExportDocument document, Map<String, Object> userDataMap) {
		userDataMap.put("NOTIFICATION_INFO", getNotificationInfo(document));

		String clnBankName = document.getValueByName("CLN_BNK_NAME");
		userDataMap.put("ASKING_FOR_TRANSFER", MessageFormat.format(ASKING_FOR_TRANSFER_TEMPLATE, clnBankName,
				document.getValueByName("SALE_ACCOUNT"), document.getValueByName("DEPON_ACCOUNT")));
		userDataMap.put("TRANSFER_INFO", MessageFormat.format(TRANSFER_INFO_TEMPLATE,
				document.getValueByName("TRANSFER_ACCOUNT"), getTransferBankInfo(document)));

		String commAcc = document.getValueByName("TRANSFER_COMM_ACC");
		// Only null prints the underlined blank line that is meant to be filled in by hand; an
		// empty string gives an empty underlined span. '<' + "u>" concatenates to "<u>".
		commAcc = commAcc != null ? '<' + "u>" + commAcc + "</u>" : "<u>____________________</u>";
		String bnkBicBS = document.getValueByName("RECEIVED_BNK_BIC");
		// A null or non-matching BIC selects the outside template, which also offers to retain the
		// commission from the sale proceeds.
		userDataMap.put("COMMISSION_INFO", MessageFormat.format(isMMBankBic(bnkBicBS)
				? INSIDE_COMMISSION_INFO_TEMPLATE
				: OUTSIDE_COMMISSION_INFO_TEMPLATE,
				commAcc, clnBankName));

		// This single currency is appended to every sum and to every payment row.
		String currency = document.getValueByName("TOTAL_CURRENCY");
		userDataMap.put("TOTAL_SUMS", getSums(document, currency));
		userDataMap.put("PAYMENTS", getPayments(document, currency));

		// Raw document values are cast directly, so a value of another type throws
		// ClassCastException; here the last argument is false, while prepareRecallContent passes
		// true.
		userDataMap.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(channel,
				(BigDecimal) document.get("TOTAL_SUM"), (String) document.get("TOTAL_CURRENCY"), false));
		userDataMap.put("VERBAL_FORCE_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(channel,
				(BigDecimal) document.get("FORCE_SALE_SUM"), (String) document.get("FORCE_SALE_CURRENCY"), false));
		userDataMap.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(channel,
				(BigDecimal) document.get("SALE_SUM"), (String) document.get("SALE_CURRENCY"), false));
		userDataMap.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(channel,
				(BigDecimal) document.get("TRANSFER_SUM"), (String) document.get("TRANSFER_CURRENCY"), false));
		userDataMap.put("VERBAL_SPECIAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(channel,
				(BigDecimal) document.get("SPECIAL_SUM"), (String) document.get("SPECIAL_CURRENCY"), false));
	}

	@Override
	public void prepareRecallContent(IExportService channel, InfExportDocument document,
									 Map<String, Object> userDataMap) {
		// TOTAL_SUM and TOTAL_CURRENCY must already be in the map before this runs; otherwise null
		// is passed on.
		userDataMap.put("VERBAL_TOTAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(channel,
				(BigDecimal) userDataMap.get("TOTAL_SUM"), (String) userDataMap.get("TOTAL_CURRENCY"), true));
	}

	/**
	 * Получить номер и дату уведомления.
	 *
	 * @param document Документ
	 * @return Информация об уведомлении
	 */
	private String getNotificationInfo(InfExportDocument document) {
		// Number and date are added independently, so a date alone gives " от <date>" with a
		// leading space, and both missing give "".
		StringBuilder info = new StringBuilder();

		String notificationNum = document.getValueByName("NOTIFICATION_NUM");
		if (notificationNum != null) {
			info.append("N ").append(notificationNum);
		}
		String notificationDate = document.getValueByName("NOTIFICATION_DATE");
		if (notificationDate != null) {
			info.append(" от ").append(notificationDate);
		}

		return info.toString();
	}

	/**
	 * Получить информацию о банке зачисления.
	 *
	 * @param document Документ
	 * @return Информация о банке
	 */
	private String getTransferBankInfo(InfExportDocument document) {
		StringBuilder info = new StringBuilder();

		for (String field : TRANSFER_BANK_INFO_FIELDS) {
			// appendData skips null and blank fields, so a missing field leaves no empty ", , "
			// gap.
			appendData(document.getValueByName(field), ", ", info);
		}

		return info.toString();
	}

	/**
	 * Получить суммы документа в иностранной валюте.
	 *
	 * @param document     Документ
	 * @param foreignCurr  Иностранная валюта
	 * @return Строка с суммами документа
	 */
	private String getSums(InfExportDocument document, String foreignCurr) {
		StringBuilder sums = new StringBuilder();

		for (String field : SUMS_FIELDS) {
			String sum = CurrencyExportUtils.formatMoney(document.getValueByName(field));
			if (!Util.isEmpty(sum)) {
				// Spaces inside the formatted amount become non-breaking so it cannot wrap; the
				// delimiter "; " still uses a normal space, so a line can break between sums.
				sum = sum.replace(' ', '\u00a0');
				appendData(sum + ' ' + foreignCurr, "; ", sums);
			}
		}

		return sums.toString();
	}

	/**
	 * Получить платежи в иностранной валюте.
	 *
	 * @param document     Документ
	 * @param foreignCurr  Иностранная валюта
	 * @return Строка с информацией о всех платежах
	 */
	private String getPayments(InfExportDocument document, String foreignCurr) {
		StringBuilder payments = new StringBuilder();

		for (String field : PAYMENTS_FIELDS) {
			// A blank field gives "", which appendData then drops.
			String row = getRowFromTable(document.getValueByName(field), foreignCurr);
			// Every space in the row, including those around "от" and "-", becomes non-breaking,
			// so each payment prints unbroken.
			row = row.replace(' ', '\u00a0');
			appendData(row, "; ", payments);
		}

		// The prefix is added only when at least one row was kept; with none, the result stays "".
		if (payments.length() > 0) {
			payments.insert(0, "платеж ");
		}

		return payments.toString();
	}

	/**
	 * Обработать одну строку таблицы с платежами.
	 *
	 * @param table    Таблица
	 * @param currency Валюта
	 * @return Строка для отображения платежа
	 */
	private String getRowFromTable(String table, String currency) {
		if (table == null || table.trim().isEmpty()) {
			return "";
		}

		// Default values make missing keys print as empty text instead of "null" in the template.
		Map<String, String> map = new HashMap<>();
		map.put("NM", "");
		map.put("DT", "");
		map.put("AM", "");

		// Пары вида КЛЮЧ=ЗНАЧЕНИЕ, разделённые ';'
		for (String row : table.split(";")) {
			if (row.trim().isEmpty()) {
				continue;
			}

			int position;
			// Segments with no '=' are ignored. Keys are not trimmed, so " NM=1" is stored under "
			// NM" and never used. The value keeps everything after the first '=', and a repeated
			// key keeps its last value.
			if ((position = row.indexOf('=')) == -1) {
				continue;
			}

			map.put(row.substring(0, position), row.substring(position + 1));
		}

		// If AM is absent, formatMoney receives the default "".
		String sum = CurrencyExportUtils.formatMoney(map.get("AM"));

		return MessageFormat.format(PAYMENT_TEMPLATE, map.get("NM"), map.get("DT"), sum, currency);
	}

	/**
	 * Добавить новую порцию информации.
	 *
	 * @param newData             Новые данные для добавления
	 * @param dataDelimiterString Строка-разделитель данных
	 * @param result              Текущий результат
	 */
	private void appendData(String newData, String dataDelimiterString, StringBuilder result) {
		// The delimiter is written only between two non-blank items, never before the first item.
		if (newData != null && !newData.trim().isEmpty()) {
			if (result.length() > 0) {
				result.append(dataDelimiterString);
			}

			result.append(newData);
		}
	}

	/**
	 * Проверить то, что указанный БИК принадлежит внутреннему филиалу Банка.
	 *
	 * @param bnkBic БИК для проверки
	 * @return Признак того, что БИК внутренний
	 */
	private boolean isMMBankBic(String bnkBic) {
		// Exact string match against two fixed BIC values; null returns false.
		return "044030799".equals(bnkBic) || "044525219".equals(bnkBic);
	}

}
