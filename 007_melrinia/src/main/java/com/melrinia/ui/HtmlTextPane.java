package com.melrinia.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

/**
 * Read-only pane that shows its text as HTML (a screen's html element). Scripts reach the
 * elements of the page by their id.
 */
public class HtmlTextPane extends JEditorPane {

    public HtmlTextPane() {
        super("text/html", "");
        setEditable(false);
    }

    /**
     * Replaces the content of the element with the given id; the text may hold markup.
     */
    public void replaceElementText(String id, String text) {
        Element e = findElement(id);
        if (e == null) return;
        try {
            ((HTMLDocument) getDocument()).setInnerHTML(e, text);
        } catch (BadLocationException | IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The value of the element with the given id: a form field's text or checked state, or the
     * element's text; null when the page has no such element.
     */
    public Object getElementValue(String id) {
        Element e = findElement(id);
        if (e == null) return null;
        Object model = e.getAttributes().getAttribute(StyleConstants.ModelAttribute);
        try {
            if (model instanceof ButtonModel) {
                return String.valueOf(((ButtonModel) model).isSelected());
            } else if (model instanceof Document) {
                Document d = (Document) model;
                return d.getText(0, d.getLength());
            }
            return getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()).trim();
        } catch (BadLocationException ex) {
            return null;
        }
    }

    /**
     * Removes the element with the given id from the page.
     */
    public void removeElement(String id) {
        Element e = findElement(id);
        if (e != null) ((HTMLDocument) getDocument()).removeElement(e);
    }

    private Element findElement(String id) {
        if (id == null || !(getDocument() instanceof HTMLDocument)) return null;
        return ((HTMLDocument) getDocument()).getElement(id);
    }

    /**
     * Reads an image from the stream; null when there is no stream or it holds no image.
     */
    public static ImageIcon loadIcon(InputStream in) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            ImageIcon icon = new ImageIcon(out.toByteArray());
            return icon.getIconWidth() > 0 ? icon : null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Writes XHTML empty elements ("&lt;td id='a'/&gt;") as an opening and a closing tag, and empty
     * ones of HTML ("&lt;br/&gt;") as a lone tag, which is what the pane's HTML parser reads.
     */
    public static String convertSelfClosingTags(String html) {
        html = html.replaceAll("(?i)<(br|hr|img|input|meta|link)\\b([^<>]*?)\\s*/>", "<$1$2>");
        return html.replaceAll("<(\\w+)([^<>]*?)\\s*/>", "<$1$2></$1>");
    }
}
