package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import org.junit.jupiter.api.Test;

/**
 * A form's rich-text field (UiBuilder's ekit editor and its toolbar): the toolbar's table tools
 * add a table to the editor, then grow and shrink it at the caret's cell.
 */
class RichTextTableEditTest {

    private static XmlElement parse(String text) throws Exception {
        XmlElement xml = new XmlElement();
        xml.parse(new BufferedReader(new StringReader(text)));
        return xml;
    }

    private static int count(Element e, HTML.Tag tag) {
        int n = e.getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute) == tag ? 1 : 0;
        for (int i = 0; i < e.getElementCount(); i++) n += count(e.getElement(i), tag);
        return n;
    }

    @Test
    void toolbarEditsATableInTheEditor() throws Exception {
        ComponentEventBinder form = new ComponentEventBinder("$");
        HtmlEditorPane editor = (HtmlEditorPane) UiBuilder.createWidget(parse("<ekit-editor id=\"text\"/>"), form);
        EkitToolbar toolbar = (EkitToolbar) UiBuilder.createWidget(parse("<ekit-toolbar for=\"text\"/>"), form);
        editor.setText("<html><body><p>Terms</p></body></html>");
        HTMLDocument doc = (HTMLDocument) editor.getDocument();

        editor.setCaretPosition(1);
        toolbar.actionPerformed(new ActionEvent(toolbar, ActionEvent.ACTION_PERFORMED, "create_table"));
        Element root = doc.getDefaultRootElement();
        assertEquals(2, count(root, HTML.Tag.TR));
        assertEquals(4, count(root, HTML.Tag.TD));

        Element cell = doc.getCharacterElement(doc.getLength() - 1);
        while (cell.getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute) != HTML.Tag.TD) {
            cell = cell.getParentElement();
        }
        editor.setCaretPosition(cell.getStartOffset());
        toolbar.actionPerformed(new ActionEvent(toolbar, ActionEvent.ACTION_PERFORMED, "insert_row"));
        toolbar.actionPerformed(new ActionEvent(toolbar, ActionEvent.ACTION_PERFORMED, "insert_column"));
        assertEquals(3, count(root, HTML.Tag.TR));
        assertEquals(9, count(root, HTML.Tag.TD));

        toolbar.actionPerformed(new ActionEvent(toolbar, ActionEvent.ACTION_PERFORMED, "delete_column"));
        assertEquals(6, count(root, HTML.Tag.TD));
    }
}
