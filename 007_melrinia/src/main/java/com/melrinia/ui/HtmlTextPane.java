package com.melrinia.ui;

import javax.swing.JEditorPane;

/**
 * Read-only pane that shows its text as HTML (a screen's html element).
 */
public class HtmlTextPane extends JEditorPane {

    public HtmlTextPane() {
        super("text/html", "");
        setEditable(false);
    }
}
