/*
 * Resolves message keys to localized text from a properties resource named after the locale,
 * loaded lazily from this class's package and reloaded whenever getLocale returns a different
 * value. The get overloads then fill placeholders with MessageFormat. Keys missing from the
 * resource come back unchanged.
 */
package com.melrinia.sinker.util;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

public class Messages {
	private static Properties messages;
	/**
	 * Null until the first load, so the first lookup always triggers loading.
	 */
	private static String currentLocale = null;

	private Messages() {
	}

	private static void loadMessages(String locale) {
		try {
			Properties msg = new Properties();
			msg.load(new Messages().getClass()
			.getResourceAsStream("messages_" + locale + ".properties"));

			messages = msg;
			currentLocale = locale;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Synchronized so the locale check, the reload and the lookup on the shared static fields
	 * happen as one step.
	 */
	private static synchronized String getProperty(String key) {
		String locale = getLocale();
		if (locale == null) {
			return key;
		}
		
		if (!locale.equals(currentLocale)) {
			loadMessages(locale);
		}
		
		String message = messages.getProperty(key, key);

		return message;
	}

	/**
	 * Получение текущей локали.
	 * @return текущая локаль
	 */
	public static String getLocale() {
		// Fixed value, so the resource read is messages_ru_RU.properties.
		String locale = "ru_RU";
		
		return locale;
	}

	/**
	 * Получение сообщения по ключу.
	 * @param key - ключ сообщения
	 * @return сообщение по ключу
	 */
	public static String get(String key) {
		return getProperty(key);
	}

	public static String get(String key, Object arg) {
		return MessageFormat.format(getProperty(key), arg);
	}

	public static String get(String key, Object arg1, Object arg2) {
		return MessageFormat.format(getProperty(key), arg1, arg2);
	}

	public static String get(String key, Object... args) {
		return MessageFormat.format(getProperty(key), args);
	}
}
