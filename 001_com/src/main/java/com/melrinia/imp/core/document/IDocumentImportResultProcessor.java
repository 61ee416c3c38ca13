package com.melrinia.imp.core.document;

import com.melrinia.imp.core.objects.ImportResult;

/**
 * Дополнительный процесс, исполняемый после сохранения документа.
 */
public interface IDocumentImportResultProcessor {
	/**
	 * Метод, исполняющий процесс.
	 *
	 * @param doc    импортируемый документ
	 * @param result результат импорта
	 * @return если процесс завершился неудачно, то результат импорта нужно заменить, иначе вернуть тот же результат.
	 */
	ImportResult process(ImportDocument doc, ImportResult result);
}
