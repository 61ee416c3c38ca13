package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads today's operations of one account from the ticker server: a header element with the
 * balances and one oper element per operation.
 */
public class StatementLoader {

	private static final String STATEMENT_PATH = "/uticker/protected/StatementLoader";

	public XmlElement loadStatement(String bankCode, String accountNumber, String currency) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("BIC", bankCode);
		params.put("ACCOUNT", accountNumber);
		params.put("CURRENCY", currency);
		TickerLog.info("Получение операций по счёту " + accountNumber + ". Начало");
		XmlElement result = TickerApplication.request(STATEMENT_PATH, params);
		TickerLog.info("Получение операций по счёту " + accountNumber + ". Конец");
		return result;
	}
}
