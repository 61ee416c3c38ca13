/*
 * HTMLEditorKit whose getParser, protected in the base class, is widened to public while still
 * returning the standard parser.
 */
package com.melrinia.ui;

import javax.swing.text.html.HTMLEditorKit;

class CustomHtmlEditorKit extends HTMLEditorKit {
    final HtmlStripper owner;

    CustomHtmlEditorKit(HtmlStripper owner) {
        this.owner = owner;
    }

    @Override
    public HTMLEditorKit.Parser getParser() {
        return super.getParser();
    }

}
