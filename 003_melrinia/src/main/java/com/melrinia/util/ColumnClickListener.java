package com.melrinia.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.melrinia.swing.table.DocumentTable;

/**
 * Действие щелчка на таблице
 */
final class ColumnClickListener extends MouseAdapter {
	/**
	 * Владелец события
	 */
	final CustomDialog host;

	/**
	 * Суффикс, добавляемый к имени колонки
	 */
	final String suffix;

	/**
	 * Создание слушателя щелчка на колонку таблицы
	 *
	 * @param host владелец события
	 * @param suffix суффикс обработчика события
	 */
	ColumnClickListener(CustomDialog host, String suffix) {
		this.host = host;
		this.suffix = suffix;
	}

	/**
	 * Вызов обработчика с именем выбранной колонки
	 *
	 * @param e событие щелчка
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (host.handlerFunction != null) {
			DocumentTable table = (DocumentTable) e.getSource();
			// A click when no column is selected gives index -1, which throws
			// ArrayIndexOutOfBoundsException.
			String[] columnNames = table.getColumnNames();
			try {
				// The handler receives "column#suffix" and the form; interpreter errors are only
				// printed.
				host.callFunction(host.handlerFunction,
									new Object[] {	columnNames[table.getSelectedColumn()] + '#' + suffix,
													host.form
												}
									);
			} catch( InterpreterException ex ){
				ex.printStackTrace();
			}
		}
	}
}
