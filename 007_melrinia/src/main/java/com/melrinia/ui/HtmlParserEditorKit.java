package com.melrinia.ui;

import javax.swing.text.html.HTMLEditorKit;

// Expose method to get document parser
class HtmlParserEditorKit extends HTMLEditorKit {
    /**
     * Overridden only to make the parser accessible; the behaviour is the inherited one.
     */
    @Override
    public Parser getParser() {
        return super.getParser();
    }
}
