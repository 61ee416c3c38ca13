package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

/**
 * Сведения о состоянии документа
 */
public interface DocumentStatusSource {
	/**
	 * Наличие всей необходимой информации о документе
	 * @return true - имеется, false - не имеется
	 */
	boolean isComplete();

	/**
	 * Проверка валидности документа
	 *
	 * @return true - документ валиден, false - документ невалиден
	 */
	boolean isValid();

	/**
	 * Описание текущего состояния документа
	 * @return описание состояния
	 */
	String describeStatus(OpersExportInfo request);

	/**
	 * Проверка срока действия документа
	 *
	 * @return true - документ окончил срок действия, false - срок действия не окончен
	 */
	boolean isExpired(long timeScope);

	/**
	 * Получение описания срока действия документа
	 *
	 * @return описание срока действия
	 */
	String formatDate(long key);

	/**
	 * Contract unspecified here; implementations define what counts as empty.
	 */
	boolean isEmpty();
}
