/*
 * Updates a label with the document's page count when a result event of kind 1 arrives, and
 * ignores events whose source is the label itself. The text is the localized
 * "print.pages-in-document" message, a space and the count.
 */
package com.melrinia.ui;

import javax.swing.JLabel;

class PageCountListener implements ResultListener
{
	final JLabel      pagesLabel;
	final DialogController printDialog;

	PageCountListener(DialogController print_dlg,
					  JLabel           pages_lbl)
	{
		printDialog = print_dlg;
		pagesLabel  = pages_lbl;
	}

	public void onResult(DocumentEvent2 evt)
	{
		if (evt.getSource() == pagesLabel)
			return;

		if (evt.getKind() == 1)
			pagesLabel.setText(DialogController.messages.message("print.pages-in-document") + ' ' +
							   evt.getPageCount());
	}
}
