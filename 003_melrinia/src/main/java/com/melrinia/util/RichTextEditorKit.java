/*
 * Editor kit that, in HTML mode, rewrites incoming HTML and splices it into an HTMLDocument at a
 * given position, and writes documents out through StyledHtmlWriter; with htmlMode off both read
 * and write defer to the superclass. read collects the whole reader into a string, then
 * escapeWhitespace and normalizeHtml rewrite it before insertion. normalizeHtml sets tableFound as
 * a side effect, which read consumes and resets in its finally block. The pane and update listener
 * must be set before an HTML-mode read, because read uses both without null checks.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class RichTextEditorKit extends CustomHtmlEditorKit {
    /**
     * Tag names treated as blocks by insertLineBreaks; td and th count as blocks here.
     */
    private final static List BLOCK_TAGS = Arrays.asList(new String[]{
        "address", "blockquote", "center", "div", "fieldset",
        "form", "h1", "h2", "h3", "h4", "h5", "h6", "menu",
        "ol", "p", "pre", "td", "th", "ul"});
    
    private static final String[] TABLE_TAGS = {"table", "tr", "td", "th", "b", "i", "u", "br"};

    private static final Stylesheet TABLE_FILTER = Stylesheet.create().addSelectors(TABLE_TAGS)
                    .addRule("table", new String[]{"border", "cellspacing", "width", "style"});

    /**
     * Parallel to STYLE_NAMES by index: font-weight pairs with bold, font-style with italic and
     * text-decoration with underline.
     */
    static final CSS.Attribute[] STYLE_ATTRS = {
        CSS.Attribute.FONT_WEIGHT, CSS.Attribute.FONT_STYLE, CSS.Attribute.TEXT_DECORATION
    };

    static final String[] STYLE_NAMES = {"bold", "italic", "underline"};
    
    boolean htmlMode = true;
    
    private JTextPane pane;    
    /**
     * Set by normalizeHtml when the parsed HTML holds at least one table; cleared at the end of
     * every HTML-mode read.
     */
    private boolean tableFound;
    private TableListener tableListener;
    private NbspNormalizer updateListener;
    

    public void read(Reader rd, Document doc, int pos) throws IOException, BadLocationException {
        if (htmlMode) {
            StringWriter sw = new StringWriter();
            try {
                // Reads one char at a time until -1, so the whole input is in memory before any
                // rewriting starts.
                for (int c = rd.read(); c != -1; c = rd.read()) {
                    sw.write(c);
                }
                String html = sw.toString();
                // Spaces outside tags become U+00A0 before parsing. normalizeHtml turns them back
                // into spaces inside text nodes, and any &nbsp; entity left over is rewritten as
                // &#160;.
                html = escapeWhitespace(html);
                html = normalizeHtml(html);
                html = html.replace("&nbsp;", "&#160;");
                
                
                // The cast means HTML mode needs an HTMLDocument; len is taken before insertion so
                // the caret can be moved by the change in length.
                HTMLDocument hdoc = (HTMLDocument) doc;
                int len = hdoc.getLength();
                Element prev = hdoc.getCharacterElement(pos);
                
                if (prev != null) {
                    // Inserting before a br element keeps the line break itself in place.
                    if (HTML.Tag.BR.toString().equals(prev.getName())) {                        
                        hdoc.insertBeforeStart(prev, html);
                    } else {
                        AttributeSet attrs = prev.getAttributes();                        
                        String openTags = styleTags(attrs, true);
                        String closeTags = styleTags(attrs, false);
                    
                        // Splits the element's text at pos; an element "hello" starting at 10 with
                        // pos 12 gives "he" and "llo", each rewrapped in the element's b, i and u
                        // tags so the new HTML sits between them without losing that styling.
                        // Empty halves get no tags.
                        String startSplit = doc.getText(prev.getStartOffset(), pos - prev.getStartOffset());
                        if (startSplit.length() > 0) {
                            startSplit = openTags + startSplit + closeTags;
                        }
                        String endSplit = doc.getText(pos, prev.getEndOffset() - pos);
                        if (endSplit.length() > 0) {
                            endSplit = openTags + endSplit + closeTags;
                        }
                        
                        html = startSplit + html + endSplit;
                        hdoc.setOuterHTML(prev, html);
                    }
                } else {
                    // With no character element at pos, the root's whole content is replaced by
                    // the new HTML.
                    hdoc.setInnerHTML(hdoc.getDefaultRootElement(), html);
                }
    
                // delta is how much the document grew, so the caret lands just after the inserted
                // content.
                int delta = hdoc.getLength() - len;
                this.pane.setCaretPosition(pos + delta);
                if (tableFound && tableListener != null) {
                    tableListener.onTableInserted();
                }
                // The range starts one character before pos so the character just ahead of the
                // insertion is included.
                updateListener.normalizeSpaces(pos - 1, pos + delta);
            } finally {
                // Runs even when parsing or insertion throws, so the table flag never carries over
                // into the next read; the reader is closed here as well.
                tableFound = false;
                sw.close();
                rd.close();
            }
        } else {
            super.read(rd, doc, pos);
        }
    }

    
    /**
     * Makes one pass while tracking whether it is inside a tag; characters from '<' through the
     * next '>' are copied unchanged.
     */
    private String escapeWhitespace(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        boolean inTag = false;
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (inTag) {
                sb.append(c);
                if (c == '>') {
                    inTag = false;
                }
                continue;
            }
            // Checked only outside tags, so a tab inside a tag is kept as is, while a tab in text
            // becomes HtmlEditorPane.INDENT.
            if (c == '\t') {
                sb.append(HtmlEditorPane.INDENT);
            } else {
                if (c == ' ') {
                    // spaces outside of tags become non-breaking ones
                    c = '\u00a0';
                } else if (c == '<') {
                    inTag = true;
                }                        
                sb.append(c);            
            }
    
        }
        return sb.toString();    
    }
    
    
    private boolean isBlockElement(Element2 e) {
        return BLOCK_TAGS.contains(e.tagName());
    }

    /**
     * Handles each child's subtree first, then adds a br after a block child unless it is the last
     * child of a block parent. A div holding two p elements gets a br after the first p only;
     * under a non-block parent every block child gets one.
     */
    private void insertLineBreaks(Element2 el) {
        ElementList children = el.children();
        int len = children.size();
        boolean parentBlock = isBlockElement(el);
        for (int i = 0; i < len; ++i) {
            Element2 child = (Element2) children.get(i);
            insertLineBreaks(child);
            if (isBlockElement(child)) {
                if ((i < len - 1 || !parentBlock)
                        && (i < len - 1 || !parentBlock)) {
                    child.after("<br>");
                }
            }
        }
    }

    private void boldHeadings(Element2 el) {
        // Covers all six heading levels, h1 to h6.
        for (int i = 1; i <= 6; ++i) {
            ElementList l = el.select("h" + i);
            l.setValue("b");
        }
    }

    /**
     * U+00A0 in every element's text nodes goes back to a plain space, then line breaks, heading
     * changes and table attributes are applied to the parsed tree before it is serialized.
     */
    private String normalizeHtml(String html) {
        Element2 el = XmlLoader.parseRaw(html).rootElement();
        ElementList l = el.select("*");
        for (Element2 e : (Iterable<Element2>) l) {
            List textNodes = e.textNodes();
            replaceNbsp(textNodes);            
        }
        insertLineBreaks(el);
        boldHeadings(el);
        l = el.select("table");
        // Every table is given the same border, spacing, width and style values.
        l.setAttr("border", "1")
          .setAttr("cellspacing", "0")
          .setAttr("width", "100%")
          .setAttr("style", "border: none");
        if (l.size() > 0) {
            tableFound = true;
        }
        
        html = el.outerHtml();
        
        // The serialized HTML goes through TABLE_FILTER, whose selectors list the table tags and
        // whose rule names the four table attributes set above.
        html = XmlLoader.transformToString(html, TABLE_FILTER);                

        return html;
    }

    private void replaceNbsp(List textNodes) {
        for (TextNode node : (List<TextNode>) textNodes) {
            node.setText(node.getEscapedText().replace('\u00a0', ' '));
        }
    }


    /**
     * Opening tags come out in b, i, u order and closing tags in reverse, so they nest; bold
     * italic text gives "<b><i>" and "</i></b>".
     */
    private String styleTags(AttributeSet attrs, boolean openTag) {
        StringBuilder sb = new StringBuilder();
        if (openTag) {
            for (int i = 0; i < STYLE_ATTRS.length; ++i) {
                appendStyleTag(sb, attrs, i, openTag);
            }
        } else {
            for (int i = STYLE_ATTRS.length - 1; i >= 0; --i) {
                appendStyleTag(sb, attrs, i, openTag);
            }
        }
        return sb.toString();
    }

    private void appendStyleTag(StringBuilder sb, 
            AttributeSet attrs, int tagNum, boolean openTag) {
        CSS.Attribute attr = STYLE_ATTRS[tagNum];
        String tagName = STYLE_NAMES[tagNum];
        Object value = attrs.getAttribute(attr);
        // A tag is added only when the attribute's string value equals the style name exactly,
        // such as font-weight "bold"; the tag is the name's first letter, b, i or u.
        if (value != null && tagName.equals(value.toString())) {
            if (openTag) {
                sb.append('<')
                  .append(tagName.charAt(0))
                  .append('>');
            } else {
                sb.append("</")
                  .append(tagName.charAt(0))
                  .append('>');
            }
        }
    }


    /**
     * HTML mode needs an HTMLDocument here because of the cast.
     */
    public void write(Writer writer, Document doc, int pos, int len) 
    throws IOException, BadLocationException {
        if (htmlMode) {
            new StyledHtmlWriter(this, writer, (HTMLDocument) doc, pos, len).write();
        } else {
            super.write(writer, doc, pos, len);
        }
    }
    

    public boolean isHtmlMode() {
        return htmlMode;
    }


    public void setHtmlMode(boolean htmlMode) {
        this.htmlMode = htmlMode;
    }

    public void setPane(JTextPane pane) {
        this.pane = pane;
    }

    public void setTableListener(TableListener tableListener) {
        this.tableListener = tableListener;
    }

    public void setUpdateListener(NbspNormalizer updateListener) {
        this.updateListener = updateListener;
    }

}
