package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DocsCountListener implements ActionListener{
	final BaseTablePanel docsPanel;
	
	DocsCountListener(BaseTablePanel docsPanel) {	
		this.docsPanel = docsPanel;		
	}
	
	/**
	 * При выборе/снятии выбора оповещает об изменении количества документов и обновляет заголовок таблицы.
	 */
	public void actionPerformed(ActionEvent e) {
		// Old value -1 means the event fires even when the count is unchanged, since property
		// change support skips equal non-null old and new values.
		int value = docsPanel.getSelectorIndex();
		docsPanel.firePropertyChange("docsCount", -1, value);
		// The header checkbox is shown as selected only when the count equals the number of rows
		// in contents.
		docsPanel.headerRenderer.setSelected(value == docsPanel.contents.size());
		docsPanel.table.getTableHeader().repaint();
	}
}
