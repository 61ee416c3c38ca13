package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;

import java.util.Map;

/**
 * Интерфейс подготовщика данных пользователя, основная задача которого
 * наполнить данными контент документа
 */
public interface IUserDataContentPreparer {
	/**
	 * Произвести наполнение контента необходимыми данными
	 * 
	 * @param prod
	 *            ({@link PersistentDocument}) - документ
	 * @param content
	 *            - контент
	 */
	public void prepare(PersistentDocument prod, Map content);
}
