/*
 * Makes HTML documents for a text component that render through ImageAwareHtmlFactory views and
 * are held as EditableHtmlDocument instances.
 */
package com.melrinia.util;

import javax.swing.text.Document;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An HTML editor kit that uses its own view factory and document class.
 */
public class CustomHtmlEditorKit extends HTMLEditorKit
{
	public ViewFactory getViewFactory()
	{
		// A new factory is returned on each call.
		return new ImageAwareHtmlFactory();
	}

	public Document createDefaultDocument()
	{
		StyleSheet kitSheet = getStyleSheet();
		// Each document gets its own sheet with the kit's sheet linked in, so rules added to one
		// document leave the kit's shared sheet untouched.
		StyleSheet documentSheet = new StyleSheet();
		documentSheet.addStyleSheet(kitSheet);

		EditableHtmlDocument doc = new EditableHtmlDocument(documentSheet);
		doc.setParser(getParser());
		// A priority of zero or more makes the document load on a background thread, and the
		// threshold of 100 sets how many tokens are buffered before the view is updated.
		doc.setAsynchronousLoadPriority(4);
		doc.setTokenThreshold(100);
		return doc;
	}
}
