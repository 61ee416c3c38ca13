package com.melrinia.util;

import com.melrinia.sinker.ActionRecord;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

/**
 * Вкладка отчетов окна синхронизации: ошибки запросов (записи "U" с кодом ERR) и предупреждения
 * сервера (WARNING), каждый вид в своей панели ReportTextPanel.
 */
public class ReportsPanel extends BasePanel {
	private final ReportTextPanel errors = new ReportTextPanel("errors");
	private final ReportTextPanel letters = new ReportTextPanel("letters");

	/** Заголовок (например, имя подчиненного клиента), выводимый перед следующей ошибкой */
	private String pendingErrorKey;

	public ReportsPanel() {
		setLayout(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(Messages.getMessage("ErrorsReport"), errors);
		tabs.add(Messages.getMessage("LettersReport"), letters);
		add(tabs, BorderLayout.CENTER);
	}

	@Override
	public void accept(ActionRecord record) {
		if ("U".equals(record.getAction()) && "ERR".equals(record.getCode())) {
			if (pendingErrorKey != null) {
				errors.addMessage(pendingErrorKey, false);
				pendingErrorKey = null;
			}
			errors.addMessage(record.getLongDesc());
		} else if ("WARNING".equals(record.getAction())) {
			letters.addMessage(record.getLongDesc());
		}
	}

	public void setPendingErrorKey(String key) {
		pendingErrorKey = key;
	}
}
