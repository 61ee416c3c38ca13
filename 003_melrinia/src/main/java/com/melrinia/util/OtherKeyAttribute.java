package com.melrinia.util;

import com.melrinia.awtx.LabeledItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener of the table header's checkbox: checks or unchecks the "C" column of every row as the
 * header checkbox now is, then reports the new document count like DocsCountListener.
 */
class OtherKeyAttribute implements ActionListener {
	final BaseTablePanel docsPanel;

	OtherKeyAttribute(BaseTablePanel docsPanel) {
		this.docsPanel = docsPanel;
	}

	public void actionPerformed(ActionEvent e) {
		Boolean checked = Boolean.valueOf(docsPanel.headerRenderer.isSelected());
		LabeledItem[] rows = docsPanel.table.getAllRecords();
		for (int i = 0; i < rows.length; i++) {
			rows[i].setAttribute("C", checked);
		}
		docsPanel.table.repaint();
		docsPanel.firePropertyChange("docsCount", -1, docsPanel.getSelectorIndex());
	}
}
