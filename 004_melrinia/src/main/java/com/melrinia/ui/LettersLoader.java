/*
 * Fetches the letter list as XML through TickerApplication.request and logs an info message before
 * and after the call.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

public class LettersLoader {

	private static final String LETTERS_PATH = "/uticker/protected/LettersLoader";

	public XmlElement loadLetters() {
		XmlElement result;

		TickerLog.info("Получение списка входящих писем клиента. Начало");

		result = TickerApplication.request(LETTERS_PATH);

		TickerLog.info("Получение списка входящих писем клиента. Конец");
		return result;
	}

}
