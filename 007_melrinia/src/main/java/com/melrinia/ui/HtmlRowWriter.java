/*
 * Turns tab-separated text commands into rows of an HTML table in a Swing HTMLDocument. The
 * constructor takes a row element and scans its children. A child marked fixed="1" ends the part
 * that is never deleted, and the children of a child marked columns="1" become column templates
 * keyed by id. An "I" command parses key=value pairs and appends a <tr> whose cells copy each
 * template's align, valign and class. A "D" command removes everything after the fixed part.
 */
package com.melrinia.ui;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

class HtmlRowWriter implements ResponseSink {
	private HTMLDocument document;
	private Element rowElement;
	private String rowId;
	/**
	 * Document offset where the fixed part ends and deletion starts. It stays at the row's start
	 * offset when no child is marked fixed, so "D" then clears the whole row content.
	 */
	private int fixedOffset;

	public HtmlRowWriter(Element element) {
		rowElement = element;
		rowId = (String) element.getAttributes().getAttribute(HTML.Attribute.ID);
		columnElements = new LinkedHashMap();
		document = (HTMLDocument) rowElement.getDocument();
		scanColumns();
	}

	// Finds the end of the fixed part and collects the column templates by id
	private void scanColumns() {
		fixedOffset = rowElement.getStartOffset();
		for (int iRowElement = 0; iRowElement < rowElement.getElementCount(); ++iRowElement) {
			Element element = rowElement.getElement(iRowElement);
			if ("1".equals(element.getAttributes().getAttribute("fixed"))) {
				// Later fixed children overwrite this, so the last one marked fixed decides the
				// offset.
				fixedOffset = element.getEndOffset();
			}
			if ("1".equals(element.getAttributes().getAttribute("columns"))) {
				for (int iColumnElement = 0; iColumnElement < element.getElementCount(); ++iColumnElement) {
					Element elementColumn = element.getElement(iColumnElement);
					String id = (String) elementColumn.getAttributes().getAttribute(HTML.Attribute.ID);
					// The LinkedHashMap keeps template order, which becomes the cell order. A
					// repeated id replaces the element but keeps its first position.
					columnElements.put(id, elementColumn);
				}
			}
		}
	}

	/**
	 * Expects "command<TAB>id[<TAB>param]" and ignores anything that is not a String. A missing id
	 * throws NoSuchElementException, which is caught and printed like every other failure here.
	 */
	public synchronized void push(Object object) {
		if (!(object instanceof String)) {
			return;
		}
		try {
			object = HtmlTextPane.convertSelfClosingTags((String) object);
			StringTokenizer toks = new StringTokenizer((String) object, "\t");
			String command = toks.nextToken();
			String id = toks.nextToken();
			String param = "";
			if (toks.hasMoreTokens()) {
				param = toks.nextToken();
			}
			if (command.equals("I")) {
				// Drops everything up to the first dot, so "grid.row5" becomes "row5".
				if (id.indexOf(".") != -1) {
					id = id.substring(id.indexOf(".") + 1);
				}
				// For example, "a=1;b=;c=x" gives a→"1", b→"" and c→"x". A pair with no '=' makes
				// substring(0, -1) throw, which drops the whole command.
				StringTokenizer toks1 = new StringTokenizer(param, ";");
				EncodedText map = new EncodedText();
				while (toks1.hasMoreTokens()) {
					String pair = toks1.nextToken();
					int idx = pair.indexOf("=");
					String key = pair.substring(0, idx);
					String value = "";
					if (idx + 1 < pair.length()) {
						value = pair.substring(idx + 1);
					}
					map.put(key, value);
				}
				writeRow(map, id);
			} else if (command.equals("D") && id.indexOf(".") == -1) {
				int len = rowElement.getEndOffset() - fixedOffset;
				document.replace(fixedOffset, len, "", rowElement.getAttributes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private LinkedHashMap columnElements;

	private void writeRow(EncodedText map, String id) {
		StringBuffer rowText = new StringBuffer("<tr>");
		for (Iterator iter = columnElements.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String columnId = (String) entry.getKey();
			Element columnElement = (Element) entry.getValue();
			rowText.append("<td");
			rowText.append(attributeString(columnElement, HTML.Attribute.ALIGN));
			rowText.append(attributeString(columnElement, HTML.Attribute.VALIGN));
			rowText.append(attributeString(columnElement, HTML.Attribute.CLASS));
			rowText.append(">").append(map.get(columnId)).append("</td>");
		}
		rowText.append("</tr>");
		try {
			// insertBeforeEnd adds the new row as the last child of the row element.
			document.insertBeforeEnd(rowElement, rowText.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, align "right" yields ` align="right"`. A missing attribute yields an empty
	 * string, so the <td> tag then carries no such attribute.
	 */
	private String attributeString(Element element, HTML.Attribute attribute) {
		String attributeValue = (String) element.getAttributes().getAttribute(attribute);
		String res;
		if (attributeValue != null) {
			StringBuffer buf = new StringBuffer(" ");
			buf.append(attribute.toString());
			buf.append("=\"");
			buf.append(attributeValue);
			buf.append("\"");
			res = buf.toString();
		}
		else {
			res ="";
		}
		return res;
	}

	public String getName() {
		return rowId;
	}
}
