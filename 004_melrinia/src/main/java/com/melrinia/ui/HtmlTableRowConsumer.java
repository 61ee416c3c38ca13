/*
 * Feeds tab-separated text items into a table inside a Swing HTMLDocument. At construction it
 * scans the row element for template cells, keyed by id, and for the offset after the last fixed
 * child. push then either appends a generated row whose cells copy the templates' alignment and
 * class, or deletes everything from that offset to the row's end. Items that are not strings are
 * ignored, and parse or document errors are printed and dropped.
 */
package com.melrinia.ui;

import com.melrinia.service.Consumer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

class HtmlTableRowConsumer implements Consumer {
    private String id;
    private HTMLDocument doc;
    // TABLE element
    private Element row;
    private int insertOffset;
    private LinkedHashMap columns;

    public HtmlTableRowConsumer(Element rowElement) {
        row = rowElement;
	id = (String) row.getAttributes().getAttribute(HTML.Attribute.ID);
        columns = new LinkedHashMap();
        doc = (HTMLDocument) row.getDocument();
        scanColumns();
    }

    private void scanColumns() {
        // Without any fixed child, a delete clears from the very start of the row element.
        insertOffset = row.getStartOffset();

        for (int i = 0; i < row.getElementCount(); i++) {
            Element el = row.getElement (i);

            if ("1".equals (el.getAttributes().getAttribute ("fixed"))) {
                // A later fixed child moves the offset further, so the last one wins.
                insertOffset = el.getEndOffset();
            }
    
            if ("1".equals (el.getAttributes().getAttribute ("columns"))) {
                for (int j = 0; j < el.getElementCount(); j++) {
                    Element td = el.getElement (j);
                    String colId = (String) td.getAttributes().getAttribute(HTML.Attribute.ID);
                    // Insertion order fixes the cell order of generated rows; a repeated id
                    // replaces its template but keeps its first position.
                    columns.put (colId, td);
                }
            }
        }
    }

    public synchronized void push (Object dataItem) {
        if (!(dataItem instanceof String)) {
            return;
        }

        // parse consumer item
        try {
            String inp = HyperlinkPane.unwrapText ((String) dataItem);
            StringTokenizer tk = new StringTokenizer (inp, "\t");

            // An item holds a type, a key and optional data; with fewer than two tokens this
            // throws and ends in the catch below.
            String type = tk.nextToken();
            String key = tk.nextToken();
            String data = "";

            if (tk.hasMoreTokens()) {
                data = tk.nextToken();
            }

            if (type.equals ("I")) {
                // forget table prefix
                if (key.indexOf (".") != -1) {
                    // Only the text up to the first dot is dropped, so "t.row1" becomes "row1".
                    key = key.substring (key.indexOf (".") + 1);
                }

                StringTokenizer colTk = new StringTokenizer (data, ";");
                Utf16String item = new Utf16String ();

                while (colTk.hasMoreTokens()) {
                    String colData = colTk.nextToken ();
                    String colName;
                    int index = colData.indexOf ("=");

                    // A pair without '=' makes substring throw, which abandons the whole item.
                    colName = colData.substring (0, index);

                    String data2 = "";

                    // A pair such as "b=" stores an empty value instead of throwing.
                    if (index + 1 < colData.length()) {
                        data2 = colData.substring (index + 1);
                    }

                    item.put (colName, data2);	
                }

                appendRow (item, key);
            }
            else if (type.equals ("D")) {
                // Only an unqualified key clears the table; a dotted key does nothing.
                if (key.indexOf (".") == -1) {
                    int length = row.getEndOffset () - insertOffset;

                    doc.replace (insertOffset, length, "", row.getAttributes());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace ();
        }
    }

    private void appendRow(Utf16String values, String colName) {
        StringBuffer html = new StringBuffer ("<tr>");

        for (Iterator it = columns.entrySet().iterator(); it.hasNext();) {
            Map.Entry item = (Map.Entry) it.next();
            String key = (String) item.getKey();
            Element el = (Element) item.getValue();

            html.append ("<td").append (attributeHtml (el, HTML.Attribute.ALIGN));
            html.append (attributeHtml (el, HTML.Attribute.VALIGN));
            html.append (attributeHtml (el, HTML.Attribute.CLASS)).append (">");
            // Cells follow the column order, not the item order, and item values that no column
            // names are left out.
            html.append (values.get (key)).append ("</td>");
        }

        html.append ("</tr>");

        try {
            doc.insertBeforeEnd (row, html.toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String attributeHtml(Element el, HTML.Attribute attr) {
        // Returns the attribute as ' name="value"' with a leading space, or an empty string when
        // the template cell lacks it.
        String className = (String) el.getAttributes().getAttribute (attr);
        String classAttr = "";

        if (className != null) {
            StringBuffer buf = new StringBuffer (" ");
            buf.append (attr.toString());
            buf.append ("=\""); buf.append (className).append ("\"");
            classAttr = buf.toString();
        }

        return classAttr;
    }

    public String getName() {
        return id;
    }
}
