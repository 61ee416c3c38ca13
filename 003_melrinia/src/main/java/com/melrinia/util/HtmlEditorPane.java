package com.melrinia.util;

import javax.swing.JEditorPane;

/**
 * The form builder's HTML text editor: an editor pane holding an HTML document.
 */
public class HtmlEditorPane extends JEditorPane {

    public HtmlEditorPane() {
        super("text/html", "");
    }
}
