package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;

import java.util.Map;

/**
 * Интерфейс подготовщика банковских данных, основная задача которого
 * наполнить данными контент документа
 */
public interface IBankDataContentPreparer {
	/**
	 * Проверяет может ли подготовщик работать с данным документом
	 * 
	 * @param prod
	 *            - PersistentDocument
	 * @return работает или нет
	 */
	public boolean accepts(PersistentDocument prod);

	/**
	 * Произвести наполнение контента необходимыми данными
	 * 
	 * @param prod
	 *            ({@link PersistentDocument}) - документ
	 * @param hist
	 *            - история документа
	 * @param content
	 *            - контент
	 */
	public void fillContent(PersistentDocument prod, History hist,
			Map content);

}
