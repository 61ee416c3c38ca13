/*
 * Turns an HTML fragment into an AttributedString. The HTMLEditorKit parser feeds a callback that
 * collects the plain text and the attribute ranges. The font size is applied to the whole text,
 * then each non-empty range is applied. The plain text is kept for getPlainText, which returns
 * null until a parse has succeeded.
 */
package com.melrinia.ui;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.StringReader;
import java.text.AttributedString;
import java.util.ArrayList;

import javax.swing.text.html.HTMLEditorKit;

public class HtmlAttributedText {
    Font font;
    private String plainText;

    public HtmlAttributedText(Font font) {
        this.font = font;
    }

    public AttributedString toAttributedString(String htmlText) {
        HTMLEditorKit.Parser parser = new HtmlParserEditorKit().getParser();
        AttributedTextParserCallback attributedTextParserCallback = new AttributedTextParserCallback(this);
        AttributedString aString = null;
        try {
            parser.parse(new StringReader(htmlText), attributedTextParserCallback, false);
            this.plainText = attributedTextParserCallback.getText();
            aString = new AttributedString(this.plainText);
            ArrayList<AttributeRange> aList = attributedTextParserCallback.getRanges();
            // AttributedString rejects adding an attribute to a zero-length string, so empty text
            // gets no size.
            if (!this.plainText.isEmpty()) aString.addAttribute(TextAttribute.SIZE, this.font.getSize());
            for (AttributeRange range : aList) {
                // A range with start equal to end would make addAttribute throw
                // IllegalArgumentException, so such ranges are skipped.
                if (range.getStart() == range.getEnd()) continue;
                aString.addAttribute(range.getAttribute(), range.getValue(), range.getStart(), range.getEnd());
            }
        }
        catch (IOException e) {
            // On an IOException the method returns null, and plainText keeps whatever the previous
            // call stored.
            System.err.println(e);
        }
        return aString;
    }

    public String getPlainText() {
        return this.plainText;
    }
}
