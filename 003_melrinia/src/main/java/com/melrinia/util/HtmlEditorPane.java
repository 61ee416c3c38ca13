package com.melrinia.util;

import javax.swing.JEditorPane;

/**
 * The form builder's HTML text editor: an editor pane holding an HTML document, edited through
 * the ekit kit (CustomHtmlEditorKit: EditableHtmlDocument, images read by HtmlImageView).
 */
public class HtmlEditorPane extends JEditorPane {

    public HtmlEditorPane() {
        setEditorKit(new CustomHtmlEditorKit());
    }
}
