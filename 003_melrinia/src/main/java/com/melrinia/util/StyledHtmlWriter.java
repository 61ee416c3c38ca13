/*
 * Writes a document range as HTML. With the owner's flattenStyles off it defers to HTMLWriter.
 * With it on, it walks the character elements of the range and emits only a tag per style
 * attribute from the exporter's tables, a <br> for each BR element or newline, and the raw text,
 * then closes tags still open. openTags carries which style tags are open from one element to the
 * next.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.Writer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

/**
 * HTML writer, ignoring CSS and automatically adding and closing required tags.
 */
final class StyledHtmlWriter extends HTMLWriter {
    /**
     * One flag per entry of styleAttributes, matched by index to styleTags.
     */
    private boolean[] openTags = new boolean[StyledHtmlExporter.styleAttributes.length];
    final StyledHtmlExporter owner;

    StyledHtmlWriter(StyledHtmlExporter owner, Writer w, HTMLDocument doc, int pos,
                     int len) {
        super(w, doc, pos, len);
        this.owner = owner;
    }

    public void write() throws IOException, BadLocationException {
        if (owner.flattenStyles) {
            HTMLDocument doc = (HTMLDocument) getDocument();
            StringBuilder builder = new StringBuilder();
            Element el;
            // Advancing to each element's end offset visits each character run once, even when the
            // first run starts before the range.
            for (int i = getStartOffset(); i < getEndOffset(); i = el.getEndOffset()) {
                el = doc.getCharacterElement(i);
                appendElement(builder, el);
            }
            closeOpenTags(builder);
            write(builder.toString());
        } else
            super.write();
    }

    private void appendElement(StringBuilder builder, Element e) throws BadLocationException {
        AttributeSet a = e.getAttributes();
        for (int i = 0; i < StyledHtmlExporter.styleAttributes.length; i++) {
            Object attrValue = a.getAttribute(StyledHtmlExporter.styleAttributes[i]);
            String tag = StyledHtmlExporter.styleTags[i];
            // A style counts as on only when the attribute's value prints exactly as its tag
            // string; only the tag's first character is written, so a tag "xyz" comes out as <x>.
            boolean open = attrValue != null && tag.equals(attrValue.toString());
            // Tags are written only when a style changes, so consecutive runs sharing a style stay
            // inside one open tag.
            if (open != openTags[i]) {
                if (open)
                    builder.append('<').append(tag.charAt(0)).append('>');
                else
                    builder.append("</").append(tag.charAt(0)).append('>');
                openTags[i] = open;
            }
        }
        if (HTML.Tag.BR.equals(a.getAttribute(StyleConstants.NameAttribute)))
            builder.append("<br>");
        else {
            // Clamps the element to the range: range 5..20 and element 0..10 write only the text
            // from 5 to 10.
            int start = Math.max(getStartOffset(), e.getStartOffset());
            int end = Math.min(getEndOffset(), e.getEndOffset());
            builder.append(getDocument().getText(start, end - start).replace("\n", "<br>"));
        }
    }

    private void closeOpenTags(StringBuilder builder) {
        for (int i = 0; i < StyledHtmlExporter.styleAttributes.length; i++) {
            if (openTags[i])
                builder.append("</").append(StyledHtmlExporter.styleTags[i].charAt(0)).append('>');
        }
    }
}
